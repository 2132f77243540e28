// Stand-in for the Alibaba NUI speech SDK's NativeNui (a native library talking to a recognition
// service, not rebuilt here). initialize checks its JSON parameters and returns 0; after
// startDialog it opens the audio (STATE_OPEN) and pulls audio through onNuiNeedAudioData on its own
// thread until stopDialog. Recognition results come from whoever plays the recognition service,
// through serviceResult.
package com.alibaba.idst.nui;

import org.json.JSONObject;

public class NativeNui {
    /** initialize's answer when its parameters are not JSON or name no service url. */
    public static final int ERROR_BAD_PARAMS = 240001;
    /** A call made before a successful initialize. */
    public static final int ERROR_NOT_INITIALIZED = 240002;

    private volatile INativeNuiCallback callback;
    private volatile String params;
    private volatile Thread audioThread;
    private volatile boolean dialog;
    /** Bytes pulled through onNuiNeedAudioData since startDialog. */
    public volatile long audioBytes;

    public int initialize(INativeNuiCallback callback, String initParams, Constants.LogLevel level, boolean saveLog) {
        try {
            JSONObject json = new JSONObject(initParams);
            if (json.optString("url").isEmpty()) {
                return ERROR_BAD_PARAMS;
            }
        } catch (Exception e) {
            return ERROR_BAD_PARAMS;
        }
        this.callback = callback;
        return 0;
    }

    public int setParams(String params) {
        if (callback == null) {
            return ERROR_NOT_INITIALIZED;
        }
        this.params = params;
        return 0;
    }

    public int startDialog(Constants.VadMode vadMode, String dialogParams) {
        final INativeNuiCallback cb = callback;
        if (cb == null) {
            return ERROR_NOT_INITIALIZED;
        }
        dialog = true;
        audioBytes = 0;
        cb.onNuiAudioStateChanged(Constants.AudioState.STATE_OPEN);
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[640];
            while (dialog) {
                int n = cb.onNuiNeedAudioData(buffer, buffer.length);
                if (n > 0) {
                    audioBytes += n;
                } else {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "nui_audio");
        audioThread = thread;
        thread.start();
        return 0;
    }

    public int stopDialog() {
        INativeNuiCallback cb = callback;
        if (cb == null || !dialog) {
            return ERROR_NOT_INITIALIZED;
        }
        dialog = false;
        Thread thread = audioThread;
        if (thread != null) {
            thread.interrupt();
        }
        cb.onNuiAudioStateChanged(Constants.AudioState.STATE_CLOSE);
        return 0;
    }

    public int release() {
        dialog = false;
        callback = null;
        return 0;
    }

    public boolean isDialogActive() {
        return dialog;
    }

    /** The recognition service's answer for the running dialog, as the SDK hands it on. */
    public void serviceResult(Constants.NuiEvent event, int resultCode, String result) {
        INativeNuiCallback cb = callback;
        if (cb != null) {
            cb.onNuiEventCallback(event, resultCode, 0, null, result == null ? null : new AsrResult(result, result));
        }
    }
}
