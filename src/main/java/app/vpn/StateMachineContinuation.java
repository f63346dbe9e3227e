/*
 * Continuation frame for the suspending findWorkingServer. Its fields keep the locals needed
 * across a suspension, and resuming calls that function again with this frame.
 */
package app.vpn;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

import com.soltanex.MainActivity;

import java.util.Set;

public final class StateMachineContinuation extends ContinuationImpl {
    public MainActivity savedActivity;
    public Set savedSet;
    public int savedIndex;
    public Object result;
    public int state;
    public final MainActivity activity;

    public StateMachineContinuation(MainActivity mainActivity, Continuation continuation) {
        super(continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks a resume, as in the other continuation frames here.
        this.state |= Integer.MIN_VALUE;
        return this.activity.findWorkingServer(0, null, this);
    }
}
