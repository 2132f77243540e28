package app.audio.capture;

/** The psctl value App hands to SdkFacade.init: the SDK parts are enabled. */
public final class IdentityProvider {
    public static final int INSTANCE = 1;

    private IdentityProvider() {
    }
}
