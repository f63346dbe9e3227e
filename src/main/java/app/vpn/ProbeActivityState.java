/*
 * Runs MainActivity.verifySwitchConnectivity for the captured activity and returns that call's
 * value as the lambda's result. create makes a new instance holding the same activity for each
 * continuation, and invoke starts it with Unit. The body is a single step with no suspension point
 * of its own.
 */
package app.vpn;

import com.soltanex.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ProbeActivityState extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public ProbeActivityState(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ProbeActivityState(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ProbeActivityState) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume is rethrown before the check runs.
        ResultKt.throwOnFailure(result);
        return MainActivity.verifySwitchConnectivity(this.activity);
    }
}
