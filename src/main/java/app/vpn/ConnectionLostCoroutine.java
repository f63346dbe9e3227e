/*
 * Coroutine body run when the SFU connection is lost: it shows a short toast, then disconnects the
 * activity. create rebuilds the lambda around the same activity, and invoke starts that new
 * instance. invokeSuspend works in one step without suspending and returns Unit.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.widget.Toast;

import com.soltanex.MainActivity;

public final class ConnectionLostCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public ConnectionLostCoroutine(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ConnectionLostCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The scope argument is cast only for its type; the body never uses it.
        return ((ConnectionLostCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // If the coroutine was resumed with a failure, throwOnFailure rethrows it here, before any
        // UI is touched.
        ResultKt.throwOnFailure(obj);
        // The toast is shown before disconnect, so the message appears even if the teardown takes
        // time.
        Toast.makeText(this.activity, "SFU: соединение потеряно", Toast.LENGTH_SHORT).show();
        this.activity.disconnect();
        return Unit.INSTANCE;
    }
}
