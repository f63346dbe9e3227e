package app.vpn;

import com.soltanex.MainActivity;

/**
 * Coroutine body that finishes at once with the unit result. create copies the activity and
 * message into each new instance.
 */
public final class NoOpCoroutine extends Z4.i_2 implements g5.e_2 {
    public final MainActivity activity;
    public final String message;

    public NoOpCoroutine(X4.d_2 continuation, MainActivity mainActivity, String str) {
        super(2, continuation);
        this.activity = mainActivity;
        this.message = str;
    }

    @Override
    public final X4.d_2 create(Object obj, X4.d_2 continuation) {
        return new NoOpCoroutine(continuation, this.activity, this.message);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((NoOpCoroutine) create((q5.B_2) obj, (X4.d_2) obj2)).invokeSuspend(T4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Y4.a_2 coroutineSingletons = Y4.a_2.COROUTINE_SUSPENDED;
        a.a_2.V(obj);
        return T4.p_2.a;
    }
}
