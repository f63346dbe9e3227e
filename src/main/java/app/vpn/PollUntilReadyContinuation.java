/*
 * Continuation object for MainActivity.pollUntilReady. On resume, invokeSuspend stores the value
 * in result, sets the sign bit of label, and calls pollUntilReady again, passing itself. The
 * public int fields are left for that method to read and write.
 */
package app.vpn;

import com.soltanex.MainActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PollUntilReadyContinuation extends ContinuationImpl {
    public int firstArg;
    public int secondArg;
    public int iteration;
    public Object result;
    public int label;
    public final MainActivity activity;

    public PollUntilReadyContinuation(MainActivity mainActivity, ContinuationImpl continuation) {
        super(continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // ORing with Integer.MIN_VALUE sets only the top bit and keeps the lower bits. For
        // example, label 2 becomes -2147483646.
        this.label |= Integer.MIN_VALUE;
        return this.activity.pollUntilReady(0, 0, this);
    }
}
