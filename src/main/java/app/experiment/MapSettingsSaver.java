/*
 * Passes each flushed batch of the PendingFlushHandler to MapReporter, which sends one event per
 * entry.
 */
package app.experiment;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** Flushes the per-file read counts of ExperimentCache.getProperty as one stats event. */
public final class MapSettingsSaver extends PendingFlushHandler {
    @Override
    public final void onFlush(HashMap batch) {
        MapReporter.report(batch);
    }
}
