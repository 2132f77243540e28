/*
 * Callback contract for APK downloads, keyed by download id; DownloadReporterAdapter supplies
 * empty bodies so a reporter overrides only the events it handles.
 */
package app.download2;

/** Events of the offer's APK downloads, by download id. */
public interface DownloadReporter {
    void onFailure(long id, String cause);

    void onSuccess(long id, String location);

    void onProgress(long id, long curBytes, long totalBytes);

    /** Ignores every event; subclasses pick the ones they need. */
    class DownloadReporterAdapter implements DownloadReporter {
        @Override
        public void onFailure(long id, String cause) {
        }

        @Override
        public void onSuccess(long id, String location) {
        }

        @Override
        public void onProgress(long id, long curBytes, long totalBytes) {
        }
    }
}
