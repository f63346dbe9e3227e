/*
 * Ends the status-text pulse started by AnimateStatusAlpha. It cancels the animator held in the
 * activity's fadeAnimator, clears that field, and puts the vpnr text view back to full opacity and
 * its normal colour. Each run is a fresh instance from create, bound to the given continuation,
 * and invokeSuspend completes without suspending.
 */
package app.vpn;

import android.animation.Animator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soltanex.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ClearStatusAnimation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public ClearStatusAnimation(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ClearStatusAnimation(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ClearStatusAnimation) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        MainActivity mainActivity = this.activity;
        Animator animator = mainActivity.fadeAnimator;
        if (animator != null) {
            // Cancelling leaves alpha wherever the animation stopped, for example 0.55, which is
            // why it is reset to 1.0 below.
            animator.cancel();
        }
        // The field is cleared even when it was already null. This is what lets
        // AnimateStatusAlpha's null check start a new pulse next time.
        mainActivity.fadeAnimator = null;
        TextView textView = (TextView) mainActivity.findViewById(app.soltanex.R.id.vpnr);
        textView.setAlpha(1.0f);
        textView.setTextColor(ContextCompat.getColor(mainActivity, app.soltanex.R.color.onPrimaryContainer));
        return Unit.INSTANCE;
    }
}
