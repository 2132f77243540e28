/*
 * Matches one exact MIME string case-sensitively; null and any other type give false.
 */
package apollo.download;

/** Recognises the OMA DRM types that need a DrmConverter. */
public abstract class DrmTypes {

    public static boolean isDrm(String mimeType) {
        return "application/vnd.oma.drm.message".equals(mimeType);
    }
}
