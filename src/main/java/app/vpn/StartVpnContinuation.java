/*
 * Continuation object for MainActivity.checkTunnelAlive. On resume, it stores the value in result,
 * sets the sign bit of label, and calls checkTunnelAlive again with this object and a null second
 * argument. The public fields are left for that method to use.
 */
package app.vpn;

import com.soltanex.MainActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StartVpnContinuation extends ContinuationImpl {
    public MainActivity savedActivity;
    public String savedText;
    public long firstTimestamp;
    public long secondTimestamp;
    public int attempt;
    public Object result;
    public int label;
    public final MainActivity activity;

    public StartVpnContinuation(MainActivity mainActivity, ContinuationImpl continuation) {
        super(continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // ORing with Integer.MIN_VALUE only turns the top bit on. For example, label 0 becomes
        // Integer.MIN_VALUE, and the lower bits are kept.
        this.label |= Integer.MIN_VALUE;
        return MainActivity.checkTunnelAlive(this.activity, null, this);
    }
}
