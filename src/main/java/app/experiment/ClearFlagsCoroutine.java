/*
 * Kotlin suspend lambda that snapshots ExperimentManager.activeExperiments and hands the copy to
 * LocalStore.replaceExports. invoke builds a fresh instance and runs its body at once, so the work
 * happens on whatever dispatcher launched it.
 */
package app.experiment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/** Stores the flags of begun experiments (the given ones among them). It never suspends. */
public final class ClearFlagsCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final List<Experiment> experiments;

    public ClearFlagsCoroutine(List<Experiment> experiments, Continuation completion) {
        super(2, completion);
        this.experiments = experiments;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return new ClearFlagsCoroutine(experiments, (Continuation) p2).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ClearFlagsCoroutine(experiments, completion);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        // Rethrows when the resumed result is a failure.
        ResultKt.throwOnFailure($result);
        ArrayList<Experiment> snapshot = new ArrayList<>();
        HashSet<Experiment> active = ExperimentManager.activeExperiments;
        // Copies under the set's lock and writes afterwards, so the storage work does not hold the
        // lock.
        synchronized (active) {
            snapshot.addAll(active);
        }
        LocalStore.replaceExports(snapshot);
        return Unit.INSTANCE;
    }
}
