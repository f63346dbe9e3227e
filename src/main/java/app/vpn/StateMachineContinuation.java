package app.vpn;

import com.soltanex.MainActivity;

import java.util.Set;

/**
 * Holds the state of a suspended findWorkingServer call. Setting the sign bit of state marks the
 * re-entry as a resume.
 */
public final class StateMachineContinuation extends Z4.c_2 {
    public MainActivity savedActivity;
    public Set savedSet;
    public int savedIndex;
    public Object result;
    public int state;
    public final MainActivity activity;

    public StateMachineContinuation(MainActivity mainActivity, Z4.c_2 continuation) {
        super(continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.state |= Integer.MIN_VALUE;
        return this.activity.findWorkingServer(0, null, this);
    }
}
