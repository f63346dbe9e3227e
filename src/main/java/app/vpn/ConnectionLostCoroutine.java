package app.vpn;

import android.widget.Toast;

import com.soltanex.MainActivity;

/**
 * Reports a lost link and then disconnects. Toast needs a thread with a Looper, so this should run
 * on the main thread.
 */
public final class ConnectionLostCoroutine extends Z4.i_2 implements g5.e_2 {
    public final MainActivity activity;

    public ConnectionLostCoroutine(MainActivity mainActivity, X4.d_2 continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final X4.d_2 create(Object obj, X4.d_2 continuation) {
        return new ConnectionLostCoroutine(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ConnectionLostCoroutine) create((q5.B_2) obj, (X4.d_2) obj2)).invokeSuspend(T4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Y4.a_2 coroutineSingletons = Y4.a_2.COROUTINE_SUSPENDED;
        a.a_2.V(obj);
        // The toast is shown before disconnect2, so the message appears even if the teardown takes
        // time.
        Toast.makeText(this.activity, "SFU: соединение потеряно", 0).show();
        this.activity.disconnect2();
        return T4.p_2.a;
    }
}
