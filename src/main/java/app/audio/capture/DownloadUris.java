package app.audio.capture;

/** The pscta value App hands to SdkFacade.init: no automatic tracking, reports run on their triggers. */
public final class DownloadUris {
    public static final int INSTANCE = 0;

    private DownloadUris() {
    }
}
