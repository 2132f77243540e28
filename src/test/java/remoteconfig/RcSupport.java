/*
 * Shared helpers for the job tests, used in a fixed order. startServer swaps CloudManager.config
 * for a LoopbackSource on a new ConfigServer, the test fills the server, sync queues a run on
 * CloudManager.syncHandler, and await polls for the outcome. A sync posted before startServer
 * would go to the app's own configured source rather than the loopback server.
 */
package remoteconfig;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.function.BooleanSupplier;

import app.experiment.SyncTrigger;
import app.experiment.UpdateHandler;
import cache.CloudManager;
import configserver.ConfigServer;

/**
 * Points the started app at a loopback ConfigServer through its own ConfigSource setting.
 * CloudManager starts once per class loader, so every job test class runs in a sandbox of its own
 * (a distinct @Config(instrumentedPackages) value) with one test.
 */
final class RcSupport {
    private RcSupport() {
    }

    /** The app's four URLs, on the loopback server. */
    static final class LoopbackSource extends ConfigSource {
        private final ConfigServer server;

        LoopbackSource(ConfigServer server) {
            this.server = server;
        }

        @Override
        public String getChannelId() {
            return server.url("/v6/c/u");
        }

        @Override
        public String getSourceUrl() {
            return server.url("/v6/f/u");
        }

        @Override
        public String getProcessName() {
            return server.url("/p/d/f/u/v2");
        }

        @Override
        public String getAppKey() {
            return server.url("/v6/a/c");
        }

        @Override
        public List getSwitches() {
            return null;
        }
    }

    /** Waits for CloudManager's start (begun by App.initCloudAttributes), then points it at server. */
    static ConfigServer startServer() throws Exception {
        await(() -> CloudManager.ready.get());
        ConfigServer server = new ConfigServer();
        CloudManager.config = new LoopbackSource(server);
        // The caller owns the server and must close it; CloudManager.config is never set back,
        // which the one-test-per-sandbox rule allows.
        return server;
    }

    /** Message 1 of the app's sync handler: every expired gate runs. */
    static void sync() {
        UpdateHandler handler = CloudManager.syncHandler;
        // what is 1 and obj is the trigger FOREGROUND; sending only queues the message, so callers
        // follow it with await.
        handler.sendMessage(handler.obtainMessage(1, SyncTrigger.FOREGROUND));
    }

    /** Polls (idling the main looper) for up to 10 s. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 tries times 50 ms of sleep gives the 10 s limit; time spent idling the looper or
        // checking the condition comes on top.
        for (int i = 0; i < 200; i++) {
            // Robolectric's main looper runs queued work only when idled, so main-thread handlers
            // and broadcast receivers run here before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in 10 s");
    }
}
