package app.audio.capture;

import android.content.Context;

import app.core3.PrefStore;

/** App's storage start: brings up the file-backed PrefStore and its warm-up. */
public final class AudioCapture {
    public static final AudioCapture INSTANCE = new AudioCapture();

    private AudioCapture() {
    }

    public void start(Context context) {
        PrefStore.warmUp();
    }
}
