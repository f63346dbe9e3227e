/*
 * Measures how long a TCP connect to host:port takes, returning the elapsed milliseconds as a
 * Long, or -1 when anything fails. On API levels below 36, the socket is first bound to the
 * network returned by the activity's findUnderlyingNetwork, so the connect uses that network.
 * Binding problems are swallowed and the connect goes ahead unbound. The socket is closed whether
 * or not the connect succeeds.
 */
package app.vpn;

import android.net.Network;
import android.os.Build;

import com.soltanex.MainActivity;

import java.net.InetSocketAddress;
import java.net.Socket;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ProbeSocketConnect extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final String host;
    public final int port;
    public final int timeoutMillis;

    public ProbeSocketConnect(MainActivity activity, String host, int port, int timeoutMillis, Continuation continuation) {
        super(2, continuation);
        this.activity = activity;
        this.host = host;
        this.port = port;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ProbeSocketConnect(this.activity, this.host, this.port, this.timeoutMillis, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ProbeSocketConnect) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        try {
            // Timing starts before the socket is created and bound, so those steps count toward
            // the result.
            long startMillis = System.currentTimeMillis();
            Socket socket = new Socket();
            Network network = null;
            // On API 36 and above no binding happens, and network stays null.
            if (Build.VERSION.SDK_INT < 36) {
                try {
                    network = this.activity.findUnderlyingNetwork();
                    if (network != null) {
                        network.bindSocket(socket);
                    }
                } catch (Exception ignored) {
                }
            }
            try {
                // connect blocks for up to timeoutMillis. A timeout, a refused connection or an
                // unresolvable host throws here, the finally closes the socket, and the outer
                // catch returns -1.
                socket.connect(new InetSocketAddress(this.host, this.port), this.timeoutMillis);
            } finally {
                socket.close();
            }
            // For example, a start of 1000 and a finish of 1085 gives 85.
            return new Long(System.currentTimeMillis() - startMillis);
        } catch (Exception ignored) {
            // -1 marks any failure, including an exception thrown by close.
            return new Long(-1L);
        }
    }
}
