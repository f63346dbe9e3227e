/*
 * Continuation frame for the suspending startSubmarineInline. Its fields hold the locals saved
 * across a suspension, and resuming re-enters that function with this frame.
 */
package app.vpn;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import com.soltanex.MainActivity;

public final class ConnectStateContinuation extends ContinuationImpl {
    public MainActivity savedActivity;
    public SubmarineSession session;
    public String profile;
    public Object result;
    public int state;
    public final MainActivity activity;

    public ConnectStateContinuation(MainActivity mainActivity, Continuation continuation) {
        super(continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Setting the sign bit marks the frame as resumed, so the callee continues from its stored
        // state instead of starting over.
        this.state |= Integer.MIN_VALUE;
        return MainActivity.startSubmarineInline(this.activity, null, this);
    }
}
