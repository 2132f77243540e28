package app.analytics.upload;

import java.util.ArrayList;
import java.util.List;

import analytics.upload.EventBatch;
import analytics.upload.UploadRequest;
import app.core.SdkFacade;
import app.events.SimplifyEvent;
import app.sdk.SdkInfoProvider;

/**
 * Uploads a batch of a simplify channel as events named after the channel's SDK.
 */
public class SimplifyUploadRequest extends UploadRequest {

    public SimplifyUploadRequest(List events, String sdkName, String tag, int mode, SdkInfoProvider info) {
        super(SdkFacade.getContext(), info, new EventBatch(toEvents(events, sdkName), null, tag, 0), mode);
    }

    public static List toEvents(List events, String sdkName) {
        List result = new ArrayList(events.size());
        for (Object event : events) {
            result.add(((SimplifyEvent) event).toEvent(sdkName));
        }
        return result;
    }
}
