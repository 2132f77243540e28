/*
 * Tracks experiments in the shared activeExperiments set, guarded by synchronizing on the set
 * itself wherever it is read or replaced. Methods copy it into a snapshot and work outside the
 * lock; the copy holds the same Experiment objects, so flag changes land on the shared instances.
 * start registers a receiver for begin, reload and finish actions, makes getPendingExperimentsJson
 * the token provider and launches the sync job. reconcileExperiments merges a fresh list into the
 * set and broadcasts changes, beginExperiment marks one match as begun, and
 * getPendingExperimentsJson finishes expired experiments before serializing the rest.
 */
package app.experiment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.core.SdkFacade;
import app.core2.SdkRegistry;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.GlobalScope;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ExperimentManager {
  public static final HashSet activeExperiments = new HashSet<>();

  public static void start() {
    Context appContext = SdkFacade.getContext();

    ExperimentReceiver receiver = new ExperimentReceiver();
    IntentFilter filter = new IntentFilter("action_experiment_begin");
    filter.addAction("act_exper_data_reload");
    filter.addAction("action_experiment_finish");

    ReceiverCompat.registerReceiver(
      appContext,  receiver, filter);

    // Each call from the registry runs the expiry pass in getPendingExperimentsJson.
    SdkRegistry.setTokenProvider(ExperimentManager::getPendingExperimentsJson);
    // ExpSyncJob runs on GlobalScope with CloudKeys.CLOUD_PREFIX as its coroutine context, so it
    // is not tied to any lifecycle.
    BuildersKt.launch(GlobalScope.INSTANCE, CloudKeys.CLOUD_PREFIX, CoroutineStart.DEFAULT, new ExpSyncJob(null));
  }

  public static final void beginExperiment(String flowId, String layerId, String variantId) {
    if (null == flowId || null == layerId || null == variantId) {
      return;
    }

    HashSet<Experiment> snapshot = new HashSet<>();
    synchronized (activeExperiments) {
      snapshot.addAll(activeExperiments);
    }

    Experiment target = null;
    Iterator<Experiment> iterator = snapshot.iterator();
    while (iterator.hasNext()) {
      Experiment candidate = iterator.next();
      // Only the first not-yet-begun experiment matching all three ids is chosen; any null id
      // already returned above.
      if (!candidate.begun &&
          Intrinsics.areEqual(candidate.flowId, flowId) &&
          Intrinsics.areEqual(candidate.layerId, layerId) &&
          Intrinsics.areEqual(candidate.variantId, variantId)) {
        target = candidate;
        break;
      }
    }

    if (target != null) {
      // Begun but inactive; reconcileExperiments sets active back to true after a successful
      // persist.
      target.active = false;
      target.begun = true;
    }

    // Only in debug mode are begun-and-inactive experiments, including the one just marked, passed
    // to ClearFlagsCoroutine and the begin event dispatched.
    if (SdkFacade.isDebugMode()) {
      ArrayList<Experiment> pendingClear = new ArrayList<>();
      for (Experiment exp : snapshot) {
        boolean shouldClear = exp.begun && !exp.active;
        if (shouldClear) {
          pendingClear.add(exp);
        }
      }

      BuildersKt.launch(GlobalScope.INSTANCE, CloudKeys.CLOUD_PREFIX, CoroutineStart.DEFAULT,
          new ClearFlagsCoroutine(pendingClear, null));
      Bundle params = new Bundle();
      params.putString("action_s", "begin");
      params.putString("fid", flowId);
      params.putString("lid", layerId);
      params.putString("vid", variantId);
      SdkFacade.dispatchEvent(StatsReporter.EVENT_NAME, 84017269, params);
    }
  }

  public static void reconcileExperiments(ArrayList<Experiment> newExperiments) {
    HashSet<Experiment> prevSet = new HashSet<>();
    HashSet<Experiment> currentSet = new HashSet<>();
    synchronized (activeExperiments) {
      prevSet.addAll(activeExperiments);
      currentSet.addAll(activeExperiments);
    }

    // A size difference alone forces the reload broadcast.
    boolean forceUpdate = currentSet.size() != newExperiments.size();

    ArrayList<Experiment> begunBatch = new ArrayList<>();

    // Experiments absent from the new list, compared with equals; they are dropped from the set
    // below.
    Set<Experiment> merged = CollectionsKt.subtract(currentSet, newExperiments);
    for (Experiment exp : merged) {
      if (exp.begun) {
        begunBatch.add(exp);
      }
    }

    boolean changed = currentSet.removeAll(merged);
    if (changed || forceUpdate) {
      forceUpdate = true;
    }

    Iterator<Experiment> iter = currentSet.iterator();
    while (iter.hasNext()) {
      Experiment current = iter.next();
      // Every survivor is in newExperiments because the absent ones were removed, so indexOf finds
      // it.
      int index = newExperiments.indexOf(current);
      Experiment updated = newExperiments.get(index);
      // The existing object keeps its flags and takes data from the incoming one; a true result
      // means something changed and forces the reload.
      boolean mergedResult = current.mergeFrom(updated);
      if (!mergedResult) {
        if (forceUpdate) {
          forceUpdate = true;
        }
      } else {
        forceUpdate = true;
      }
    }

    // What remains are experiments not seen before; type 1 ones begin at once with a begin event.
    newExperiments.removeAll(currentSet);

    for (Experiment exp : newExperiments) {
      if (exp.type == 1) {
        exp.begun = true;
        Bundle params = new Bundle();
        params.putString("action_s", "begin");
        params.putString("fid", exp.flowId);
        params.putString("lid", exp.layerId);
        params.putString("vid", exp.variantId);
        SdkFacade.dispatchEvent(StatsReporter.EVENT_NAME, 84017269, params);
      }
    }

    boolean added = currentSet.addAll(newExperiments);
    if (added || forceUpdate) {
      forceUpdate = true;
    }

    // The caller's list is rewritten to hold the reconciled set, so callers see the merged objects
    // afterwards.
    newExperiments.clear();
    newExperiments.addAll(currentSet);

    // Only a successful persist marks every reconciled experiment active.
    boolean persisted = LocalStore.replaceExports(newExperiments);
    if (persisted) {
      for (Experiment exp : newExperiments) {
        exp.active = true;
      }
    }

    // Example: previous {A, B} and new [B2, C] with B2 equal to B give equal sizes, but A is
    // dropped, so this runs; B merges from B2, C is added, and A gets a finish event if it had
    // begun.
    if (forceUpdate) {
      Intent intent = new Intent("act_exper_data_reload");
      intent.setPackage(SdkFacade.getContext().getPackageName());
      // Sent only to this app's package; a failure to send is ignored.
      try {
        SdkFacade.getContext().sendBroadcast(intent);
      } catch (Throwable t) {

      }

      ArrayList<Experiment> finishedExps = new ArrayList<>();
      // Finish events go only to experiments that left the set while begun; their flags are reset
      // before the event and broadcast.
      Set<Experiment> diff = CollectionsKt.subtract(prevSet, currentSet);
      for (Experiment diffExp : diff) {
        if (diffExp.begun) {
          finishedExps.add(diffExp);
        }
      }

      for (Experiment finished : finishedExps) {
        finished.begun = false;
        finished.active = false;
        Bundle params = new Bundle();
        params.putString("action_s", "finish");
        params.putString("fid", finished.flowId);
        params.putString("lid", finished.layerId);
        params.putString("vid", finished.variantId);
        SdkFacade.dispatchEvent(StatsReporter.EVENT_NAME, 84017269, params);
        Intent endIntent = new Intent("action_experiment_finish");
        endIntent.setPackage(SdkFacade.getContext().getPackageName());
        endIntent.putExtra("ext_fid", finished.flowId);
        endIntent.putExtra("ext_lid", finished.layerId);
        endIntent.putExtra("ext_vid", finished.variantId);
        try {
          SdkFacade.getContext().sendBroadcast(endIntent);
        } catch (Throwable t) {

        }
      }
    }

    // The shared set is replaced only at the end, so other threads see the old set until then.
    synchronized (activeExperiments) {
      activeExperiments.clear();
      activeExperiments.addAll(currentSet);
    }
  }

  public static final String getPendingExperimentsJson() {
    HashSet<Experiment> snapshot = new HashSet<>();
    synchronized (activeExperiments) {
      snapshot.addAll(activeExperiments);
    }

    // Begun experiments whose expireTime is already past are finished here: flags reset, a finish
    // event and a finish broadcast.
    ArrayList<Experiment> expiredList = new ArrayList<>();
    Iterator<Experiment> iter = snapshot.iterator();
    while (iter.hasNext()) {
      Experiment exp = iter.next();
      boolean isExpired = exp.begun && exp.expireTime < System.currentTimeMillis();
      if (isExpired) {
        expiredList.add(exp);
      }
    }

    for (Experiment expired : expiredList) {
      expired.begun = false;
      expired.active = false;
      Bundle expParams = new Bundle();
      expParams.putString("action_s", "finish");
      expParams.putString("fid", expired.flowId);
      expParams.putString("lid", expired.layerId);
      expParams.putString("vid", expired.variantId);
      SdkFacade.dispatchEvent(StatsReporter.EVENT_NAME, 84017269, expParams);

      Intent intent = new Intent("action_experiment_finish");
      intent.setPackage(SdkFacade.getContext().getPackageName());
      intent.putExtra("ext_fid", expired.flowId);
      intent.putExtra("ext_lid", expired.layerId);
      intent.putExtra("ext_vid", expired.variantId);
      try {
        SdkFacade.getContext().sendBroadcast(intent);
      } catch (Throwable t) {

      }
    }

    ArrayList<Experiment> activeExps = new ArrayList<>();
    for (Experiment exp : snapshot) {
      // Expired ones had begun reset above, so this keeps begun experiments that have not expired.
      boolean eligible = exp.begun && !(exp.expireTime < System.currentTimeMillis());
      if (eligible) {
        activeExps.add(exp);
      }
    }

    // Returns null when nothing is eligible; otherwise a JSON array such as
    // [{"fid":"f1","lid":"l1","vid":"v1"}].
    String result = null;
    if (!activeExps.isEmpty()) {
      JSONArray array = new JSONArray();
      try {
        for (Experiment e : activeExps) {
          JSONObject obj = new JSONObject();
          obj.put("fid", e.flowId);
          obj.put("lid", e.layerId);
          obj.put("vid", e.variantId);
          array.put(obj);
        }
      } catch (JSONException exception) {
        throw rethrow(exception);
      }
      result = array.toString();
    }
    return result;
  }

  /** Rethrows a checked exception unchanged, without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
