/*
 * Kotlin coroutine body that replaces the contents of ExperimentManager.activeExperiments with the
 * exp rows from LocalStore and then empties ExperimentCache.valueCache.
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

/** Reloads the active experiments from the store after a reload broadcast. It never suspends. */
public final class RefreshCacheCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public RefreshCacheCoroutine(Continuation completion) {
        super(2, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Ignores p1 and runs a fresh instance with p2 as its continuation.
        return new RefreshCacheCoroutine((Continuation) p2).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new RefreshCacheCoroutine(completion);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        ResultKt.throwOnFailure($result);
        // The store is read before taking the lock, so other threads wait on the set only for the
        // clear and refill; an empty or unavailable store leaves the set empty.
        ArrayList<Experiment> stored = LocalStore.loadExports();
        HashSet<Experiment> active = ExperimentManager.activeExperiments;
        synchronized (active) {
            active.clear();
            active.addAll(stored);
        }
        // Evicted after the swap so cached values computed from the old set are not served again.
        ExperimentCache.valueCache.evictAll();
        return Unit.INSTANCE;
    }
}
