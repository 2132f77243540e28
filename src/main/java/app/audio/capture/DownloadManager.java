package app.audio.capture;

import android.content.Context;

import io.flutter.plugin.common.MethodChannel;

/** Holds the app's Flutter MethodChannel that MainActivity hands over, for pushes to Dart. */
public final class DownloadManager {
    private final Context context;
    private volatile MethodChannel channel;

    public DownloadManager(Context context) {
        this.context = context;
    }

    public MethodChannel getChannel() {
        return channel;
    }

    public void setChannel(MethodChannel channel) {
        this.channel = channel;
    }
}
