/*
 * Coroutine body that replaces the activity's server list with the list captured at construction.
 * create copies the captured activity and list into a fresh instance, and invoke runs that
 * instance at once. invokeSuspend does the assignment in one step without ever suspending.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import com.soltanex.MainActivity;

import java.util.List;

/**
 * Like SetListCoroutine, it stores the list in vpnServers, but it changes no view.
 */
public final class AssignListCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final Object list;

    public AssignListCoroutine(Continuation continuation, MainActivity mainActivity, List list) {
        super(2, continuation);
        this.activity = mainActivity;
        this.list = list;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new AssignListCoroutine(continuation, this.activity, (List) this.list);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // The scope argument is only cast and is otherwise ignored. The new instance starts from
        // Unit.
        return ((AssignListCoroutine) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // Assigns by reference, so later changes the caller makes to its list show through
        // vpnServers.
        this.activity.vpnServers = (List) this.list;
        return Unit.INSTANCE;
    }
}
