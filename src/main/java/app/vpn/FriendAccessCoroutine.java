/*
 * Runs friendSetupCoroutine once for one friend device as a coroutine body, with the device id,
 * name and limit carried as fields. invoke builds a fresh instance through create and starts
 * invokeSuspend at label 0; if the setup call suspends, the later resume enters case 1, which only
 * checks the result for failure and finishes with Unit.
 */
package app.vpn;

import com.soltanex.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Sends the friend access chosen in the set-up dialog: device id, name and traffic limit in GB.
 */
public final class FriendAccessCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final int friendDeviceId;
    public final String name;
    public final float limitGb;
    private int label;

    public FriendAccessCoroutine(MainActivity mainActivity, int friendDeviceId, String name, float limitGb, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.friendDeviceId = friendDeviceId;
        this.name = name;
        this.limitGb = limitGb;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        // Each start gets its own instance with the same values, so this one's label is never
        // reused.
        return new FriendAccessCoroutine(this.activity, this.friendDeviceId, this.name, this.limitGb, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((FriendAccessCoroutine) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        switch (this.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                // Set before the call so that a resume after suspension enters case 1 instead of
                // starting the setup a second time.
                this.label = 1;
                if (FriendSetupCoroutineKt.friendSetupCoroutine(this.activity, this.friendDeviceId, this.name, this.limitGb, this) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                // Only labels 0 and 1 exist.
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }
}
