/*
 * Resolves a host name to its textual IP address, blocking the running thread during lookups and
 * pauses. A failed lookup is retried. The result is the first address found, or null once all
 * attempts fail, so callers must handle null.
 */
package app.vpn;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import java.net.InetAddress;

public final class ResolveHostSilently extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String host;

    public ResolveHostSilently(String str, Continuation continuation) {
        super(2, continuation);
        this.host = str;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ResolveHostSilently(this.host, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ResolveHostSilently) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
            ResultKt.throwOnFailure(obj);
            String address = null;
            // up to three attempts, 400 ms apart
            for (int attempt = 1; attempt < 4; attempt++) {
                try {
                    address = InetAddress.getByName(this.host).getHostAddress();
                    if (address != null) {
                        return address;
                    }
                } catch (Exception e) {
                    // No pause follows the third failure, so a host that never resolves costs two
                    // 400 ms waits plus the lookup times.
                    if (attempt < 3) {
                        Thread.sleep(400L);
                    }
                }
            }
            // Every path that reaches this line left address null.
            return address;
        } catch (Throwable thrown) {
            // Rethrows any throwable unwrapped, checked ones included. An InterruptedException
            // from the sleep inside the inner catch also ends up here.
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
