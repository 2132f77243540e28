/*
 * OkHttp factory that gives every call its own MetricsEventListener, passing a process-wide
 * increasing id and the enabled flag fixed at construction, false by default.
 */
package app.metrics;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.EventListener;

public class MetricsListenerFactory implements EventListener.Factory {
    public static AtomicInteger idCounter = new AtomicInteger(0);
    public boolean enabled;

    public MetricsListenerFactory() {
        this(false);
    }

    public MetricsListenerFactory(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public EventListener create(Call call) {
        return new MetricsEventListener(idCounter.incrementAndGet(), enabled);
    }
}
