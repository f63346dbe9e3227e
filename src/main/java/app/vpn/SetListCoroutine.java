/*
 * Coroutine body that stores a server list on the activity and makes a layout visible, finishing
 * in one step without suspending. The activity, list and flag are fixed at construction, and
 * create copies all three. invoke runs the copy with Unit as its input.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import android.widget.LinearLayout;

import com.soltanex.MainActivity;

import java.util.List;

/**
 * Hands a list to the activity's vpnServers and then shows a layout. It is created anew for each
 * run with the same arguments.
 */
public final class SetListCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final Object list;
    public final boolean flag;

    public SetListCoroutine(MainActivity mainActivity, List list, boolean z, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.list = list;
        this.flag = z;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new SetListCoroutine(this.activity, (List) this.list, this.flag, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((SetListCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // Assigns by reference, so later changes the caller makes to its list show through
        // vpnServers.
        this.activity.vpnServers = (List) this.list;
        // Visibility 0 is View.VISIBLE. The view found must be a LinearLayout, or the cast throws
        // ClassCastException; a missing view throws NullPointerException.
        MainActivity mainActivity = this.activity;
        ((LinearLayout) mainActivity.findViewById(2131296818)).setVisibility(0);
        return Unit.INSTANCE;
    }
}
