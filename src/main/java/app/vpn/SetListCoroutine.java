package app.vpn;

import android.widget.LinearLayout;

import com.soltanex.MainActivity;

import java.util.List;

/**
 * Hands a list to the activity's configBuffer and then shows a layout. It is created anew for each
 * run with the same arguments.
 */
public final class SetListCoroutine extends Z4.i_2 implements g5.e_2 {
    public final MainActivity activity;
    public final Object list;
    public final boolean flag;

    public SetListCoroutine(MainActivity mainActivity, List list, boolean z, X4.d_2 continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.list = list;
        this.flag = z;
    }

    @Override
    public final X4.d_2 create(Object obj, X4.d_2 continuation) {
        return new SetListCoroutine(this.activity, (List) this.list, this.flag, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SetListCoroutine) create((q5.B_2) obj, (X4.d_2) obj2)).invokeSuspend(T4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Y4.a_2 coroutineSingletons = Y4.a_2.COROUTINE_SUSPENDED;
        a.a_2.V(obj);
        // The buffer is assigned before the view is made visible, so anything shown there can
        // already read the list.
        this.activity.configBuffer = this.list;
        MainActivity mainActivity = this.activity;
        ((LinearLayout) mainActivity.findViewById(2131296818)).setVisibility(0);
        return T4.p_2.a;
    }
}
