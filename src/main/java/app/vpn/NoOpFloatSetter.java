/*
 * Suspend lambda that captures an activity and a Float. When run, its body only checks the resume
 * result and completes with Unit, without touching either captured value. create copies both
 * values into a fresh instance for each continuation.
 */
package app.vpn;

import com.soltanex.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class NoOpFloatSetter extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final Float value;

    public NoOpFloatSetter(MainActivity mainActivity, Float value, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.value = value;
    }

    @Override
    public final Continuation create(Object input, Continuation continuation) {
        return new NoOpFloatSetter(this.activity, this.value, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((NoOpFloatSetter) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // throwOnFailure rethrows the exception held in a failed result, so a failed resume
        // surfaces here instead of returning Unit.
        ResultKt.throwOnFailure(result);
        return Unit.INSTANCE;
    }
}
