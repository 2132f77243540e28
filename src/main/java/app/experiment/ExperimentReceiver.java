package app.experiment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.SdkFacade;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Handles three broadcast actions: begin, reload and finish. Intents with any other action are
 * ignored.
 */
public final class ExperimentReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if(intent == null) return;

        if(Intrinsics.areEqual("action_experiment_begin", intent.getAction())) {
            // Extras are passed on as they are and may be null if the sender left them out.
            String flowId = intent.getStringExtra("ext_fid");
            String layerId = intent.getStringExtra("ext_lid");
            String variantId = intent.getStringExtra("ext_vid");
            ExperimentManager.beginExperiment(flowId, layerId, variantId);
        } else if(Intrinsics.areEqual("act_exper_data_reload", intent.getAction())) {
            // The cache refresh is skipped entirely in debug mode.
            if(!SdkFacade.isDebugMode()) {
                BuildersKt.launch(GlobalScope.INSTANCE, CloudKeys.CLOUD_PREFIX, CoroutineStart.DEFAULT, new RefreshCacheCoroutine(null));
            }
        } else if(Intrinsics.areEqual("action_experiment_finish", intent.getAction())) {
            String flowId = intent.getStringExtra("ext_fid");
            String layerId = intent.getStringExtra("ext_lid");
            String variantId = intent.getStringExtra("ext_vid");

            // An experiment is matched on its flow, layer and variant ids. When nothing matches,
            // no state changes and no coroutine starts.
            Experiment experiment = findActiveExperiment(flowId, layerId, variantId);
            if(experiment != null) {
                experiment.active = false;
                experiment.begun = false;

                // Dropping its params from valueCache makes the next read of those keys look them
                // up again.
                ExperimentCache.removeKeys(experiment.params);
            }
            // The finish coroutine is launched only in debug mode, which is the opposite of the
            // reload branch.
            if(experiment != null && SdkFacade.isDebugMode()) {
                BuildersKt.launch(GlobalScope.INSTANCE, CloudKeys.CLOUD_PREFIX, CoroutineStart.DEFAULT, new FinishExperimentCoroutine(experiment, null));
            }
        }
    }

    /**
     * Returns the first experiment whose three ids all match, or null if none does.
     */
    private static Experiment findActiveExperiment(String flowId, String layerId, String variantId) {
        Set<Experiment> set = new HashSet<>();
        Set<Experiment> activeExperiments = ExperimentManager.activeExperiments;
        // Copying under the lock lets the search run without holding activeExperiments.
        synchronized(activeExperiments) {
            set.addAll(activeExperiments);
        }
        Experiment experiment = null;
        Iterator<Experiment> iterator = set.iterator();
        while(iterator.hasNext()) {
            Experiment exp = iterator.next();
            if(Intrinsics.areEqual(exp.flowId, flowId)
                    && Intrinsics.areEqual(exp.layerId, layerId)
                    && Intrinsics.areEqual(exp.variantId, variantId)) {
                experiment = exp;
                break;
            }
        }
        return experiment;
    }
}
