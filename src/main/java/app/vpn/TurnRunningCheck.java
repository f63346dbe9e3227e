/*
 * Reports Vpnr.isTurnRunning as the Boolean result of a suspend lambda. Any Exception from that
 * call becomes FALSE, so callers get a plain no. create always builds its copy with arity 2,
 * whatever arity the first instance was given.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import vpnr.Vpnr;

public final class TurnRunningCheck extends SuspendLambda implements Function2<Object, Object, Object> {
    public TurnRunningCheck(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new TurnRunningCheck(2, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((TurnRunningCheck) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume is rethrown here rather than mapped to FALSE, because it comes before
        // the try.
        ResultKt.throwOnFailure(result);
        try {
            return Boolean.valueOf(Vpnr.isTurnRunning());
        } catch (Exception ignored) {
            return Boolean.FALSE;
        }
    }
}
