/*
 * Runs at most one extras upload at a time. triggerUpload claims the shared running flag with
 * compareAndSet and returns at once if another upload holds it. Otherwise, on the executor, it
 * builds an EventBatch with only extras and sends it synchronously through an HttpFetcher whose
 * ResponseHandler flushes the batch on success. It then reports the result kind to the callback,
 * logs it, and releases the flag in a finally block.
 */
package analytics.upload;

import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicBoolean;

import app.core.SdkFacade;
import app.lifecycle.TaskExecutor;
import app.metrics2.ReflectiveSdkInfo;
import app.net2.FetchResult;
import app.net2.HttpFetcher;
import app.util.AppSession;
import app.util.BundleUtils;

public abstract class UploadTrigger {

    public static AtomicBoolean running = new AtomicBoolean(false);

    public interface ResultCallback {
        void onResult(int kind);
    }

    public static AtomicBoolean getRunning() {
        return running;
    }

    public static void triggerUpload(final Bundle extras, final ReflectiveSdkInfo config, final ResultCallback callback) {
        // A call made while an upload is running is dropped, and its callback is never invoked.
        if (!running.compareAndSet(false, true)) {
            return;
        }
        TaskExecutor.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Context appCtx = SdkFacade.getContext();
                    EventBatch eventBatch = new EventBatch(null, extras, AppSession.createToken(appCtx), 0);
                    UploadRequest uploadRequest = new UploadRequest(appCtx, config, eventBatch);
                    FetchResult fetchResult = new HttpFetcher(appCtx, uploadRequest, new ResponseHandler(appCtx, eventBatch), false, null, "alex").executeSync();
                    callback.onResult(fetchResult.kind);
                    BundleUtils.logUpload(fetchResult.kind, uploadRequest.getName());
                } finally {
                    // Cleared also when executeSync or the callback throws.
                    UploadTrigger.getRunning().set(false);
                }
            }
        });
    }
}
