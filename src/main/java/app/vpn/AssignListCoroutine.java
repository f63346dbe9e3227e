package app.vpn;

import com.soltanex.MainActivity;

import java.util.List;

/**
 * Like SetListCoroutine, it stores the list in configBuffer, but it changes no view.
 */
public final class AssignListCoroutine extends Z4.i_2 implements g5.e_2 {
    public final MainActivity activity;
    public final Object list;

    public AssignListCoroutine(X4.d_2 continuation, MainActivity mainActivity, List list) {
        super(2, continuation);
        this.activity = mainActivity;
        this.list = list;
    }

    @Override
    public final X4.d_2 create(Object obj, X4.d_2 continuation) {
        return new AssignListCoroutine(continuation, this.activity, (List) this.list);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((AssignListCoroutine) create((q5.B_2) obj, (X4.d_2) obj2)).invokeSuspend(T4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Y4.a_2 coroutineSingletons = Y4.a_2.COROUTINE_SUSPENDED;
        a.a_2.V(obj);
        this.activity.configBuffer = this.list;
        return T4.p_2.a;
    }
}
