/*
 * Coroutine body that, when run, loads the exported experiments from LocalStore and adds all of
 * them to ExperimentManager.activeExperiments. invoke and create each build a fresh instance bound
 * to the given continuation, and invokeSuspend never suspends.
 */
package app.experiment;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ExpSyncJob extends SuspendLambda implements Function2<Object, Object, Object> {

    public ExpSyncJob(Continuation completion) {
        super(2, completion);
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        Continuation completion = (Continuation) p2;
        return new ExpSyncJob(completion).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ExpSyncJob(completion);
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        // The marker value is unused, as this body has no point where it suspends.
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // A failure passed in as the result is rethrown before the store is read.
        ResultKt.throwOnFailure($result);
        ExperimentManager.activeExperiments.addAll(LocalStore.loadExports());
        return Unit.INSTANCE;
    }
}
