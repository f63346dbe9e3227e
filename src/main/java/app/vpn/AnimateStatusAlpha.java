/*
 * Starts the pulsing look on the status text view with id vpnr. The text colour switches to the
 * transparent variant, and an endless alpha animator is started once and kept in the activity's
 * fadeAnimator field. ClearStatusAnimation undoes this: it cancels that animator, clears the
 * field, and restores full alpha and the normal colour. For each run, create copies the captured
 * activity and friendDeviceId into a new instance, and invoke goes straight to invokeSuspend,
 * which finishes in one step. Views are touched, so it belongs on the Android main thread.
 */
package app.vpn;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soltanex.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class AnimateStatusAlpha extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final int friendDeviceId;

    public AnimateStatusAlpha(MainActivity mainActivity, int friendDeviceId, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.friendDeviceId = friendDeviceId;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new AnimateStatusAlpha(this.activity, this.friendDeviceId, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((AnimateStatusAlpha) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        MainActivity mainActivity = this.activity;
        TextView textView = (TextView) mainActivity.findViewById(app.soltanex.R.id.vpnr);
        textView.setTextColor(ContextCompat.getColor(mainActivity, app.soltanex.R.color.onPrimaryContainerTransparent));
        // The null check stops repeated calls from stacking animators on the same view. A second
        // call only reapplies the colour, and a new pulse can start only after fadeAnimator has
        // been cleared.
        if (mainActivity.fadeAnimator == null) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(textView, "alpha", 1.0f, 0.3f);
            animator.setDuration(800L);
            // Alpha swings 1.0 to 0.3 and back, 800 ms each way, until cancelled.
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.start();
            // Keeping the reference is what lets ClearStatusAnimation later cancel the infinite
            // loop.
            mainActivity.fadeAnimator = animator;
        }
        return Unit.INSTANCE;
    }
}
