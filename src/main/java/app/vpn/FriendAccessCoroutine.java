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
public final class SaveValueCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final int index;
    public final String name;
    public final float value;
    private int label;

    public SaveValueCoroutine(MainActivity mainActivity, int index, String name, float value, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.index = index;
        this.name = name;
        this.value = value;
    }

    @Override
    public final Continuation create(Object scope, Continuation continuation) {
        return new SaveValueCoroutine(this.activity, this.index, this.name, this.value, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((SaveValueCoroutine) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        switch (this.label) {
            case 0:
                ResultKt.throwOnFailure(result);
                this.label = 1;
                if (FriendSetupCoroutineKt.friendSetupCoroutine(this.activity, this.index, this.name, this.value, this) == suspended) {
                    return suspended;
                }
                break;
            case 1:
                ResultKt.throwOnFailure(result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        return Unit.INSTANCE;
    }
}
