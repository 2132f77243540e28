/*
 * Uploads the image file named by the path argument through ProfileClient.uploadAvatar with the
 * "hpic" argument, reporting to an UploadAvatarCallback on the listener's sink.
 */
package account2;

import app.core.SdkFacade;
import app.profile.ProfileClient;
import api.LoginCallback;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import java.io.File;
import java.util.Map;

public final class UploadAvatarHandler implements StreamHandler {

    public LoginCallback listener;

    @Override
    public void onListen(Object data, EventSink events) {
        Map params = data instanceof Map ? (Map) data : null;
        listener = new UploadAvatarCallback(events);

        // Without a Map argument or a path entry no upload starts and the sink gets no events; a
        // path value that is not a String fails the cast below.
        if (params != null) {
            String path = (String) params.get("path");
            if (path != null) {
                File file = new File(path);
                new ProfileClient(SdkFacade.getContext()).uploadAvatar(file, "hpic", listener);
            }
        }
    }

    @Override
    public void onCancel(Object data) {
        if (this.listener != null) {
            this.listener = null;
        }
    }
}
