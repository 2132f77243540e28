/*
 * Kotlin suspend lambda that stores a copy of ExperimentManager.activeExperiments through
 * LocalStore.replaceExports. The experiment it holds only travels into the new instances that
 * invoke and create make.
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

/** Stores the experiment set after an experiment finished. It never suspends. */
public final class FinishExperimentCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Experiment experiment;

    public FinishExperimentCoroutine(Experiment experiment, Continuation completion) {
        super(2, completion);
        this.experiment = experiment;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Runs the body at once on a fresh instance bound to the given continuation.
        return new FinishExperimentCoroutine(experiment, (Continuation) p2).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new FinishExperimentCoroutine(experiment, completion);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        ResultKt.throwOnFailure($result);
        ArrayList<Experiment> snapshot = new ArrayList<>();
        HashSet<Experiment> active = ExperimentManager.activeExperiments;
        // The set is copied under its lock, and the lock is released before the storage write.
        synchronized (active) {
            snapshot.addAll(active);
        }
        LocalStore.replaceExports(snapshot);
        return Unit.INSTANCE;
    }
}
