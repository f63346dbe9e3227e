/*
 * Shows a short-duration toast on the activity that reports a network failure, prefixing the
 * error's message with a fixed label. The activity and error are captured at construction and
 * copied into each instance create makes, and invoke runs the body at once. LongNetworkErrorToast
 * is the long-duration counterpart. Toasts need a thread with a Looper, normally the main thread.
 */
package app.vpn;

import android.widget.Toast;

import com.soltanex.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ShortNetworkErrorToast extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final Exception error;

    public ShortNetworkErrorToast(MainActivity activity, Exception error, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ShortNetworkErrorToast(this.activity, this.error, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ShortNetworkErrorToast) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // A failed resume is rethrown before any toast appears.
        ResultKt.throwOnFailure(result);
        // A null message prints as the text "null".
        Toast.makeText(this.activity, "Ошибка сети: " + this.error.getMessage(), Toast.LENGTH_SHORT).show();
        return Unit.INSTANCE;
    }
}
