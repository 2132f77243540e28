/*
 * Sends the listen arguments, when they are a Map, to ProfileClient.updateExtras and routes the
 * outcome to an UpdateProfileCallback holding the same map.
 */
package account2;

import app.core.SdkFacade;
import app.profile.ProfileClient;
import api.LoginCallback;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import java.util.Map;

public final class UpdateProfileHandler implements StreamHandler {

    public LoginCallback listener;

    @Override
    public void onListen(Object data, EventSink events) {
        Map params = data instanceof Map ? (Map) data : null;
        this.listener = new UpdateProfileCallback(events, params);

        // With no Map arguments no request is made, so the sink receives no event and the stream
        // stays open.
        if (params != null) {
            new ProfileClient(SdkFacade.getContext()).updateExtras(params, listener);
        }
    }

    @Override
    public void onCancel(Object data) {
        if (this.listener != null) {
            this.listener = null;
        }
    }
}
