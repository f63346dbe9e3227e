/*
 * Resolves host to its textual IP address with up to three lookups, returning the first address
 * found, or null if every attempt fails. Each failure is logged through VpnLogger with its attempt
 * number. A 400 ms pause follows the first and second failures, so a full failure spends about 800
 * ms sleeping plus the lookup times. Anything thrown outside the per-attempt catch, such as an
 * interruption during the pause, is rethrown unchanged through sneakyThrow.
 */
package app.vpn;

import java.net.InetAddress;

import app.logging.ExceptionLogging;
import app.text.StringBuilders;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ResolveHostAddress extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String host;

    public ResolveHostAddress(String host, Continuation continuation) {
        super(2, continuation);
        this.host = host;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ResolveHostAddress(this.host, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ResolveHostAddress) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
            ResultKt.throwOnFailure(result);
            String address = null;
            int attempt = 1;
            while (true) {
                // attempt takes the values 1, 2 and 3, and reaching 4 ends the loop after the
                // third try.
                if (attempt >= 4) {
                    break;
                }
                try {
                    address = InetAddress.getByName(this.host).getHostAddress();
                } catch (Exception e) {
                    ExceptionLogging.appendAndLog(e, StringBuilders.of("startSubmarineVpn: DNS resolve attempt ", attempt, " failed: "), VpnLogger.INSTANCE);
                    // There is no pause after the third failure, because the loop is about to end.
                    // For example, failures on attempts 1 and 2 each sleep, and a success on
                    // attempt 3 returns that address.
                    if (attempt < 3) {
                        Thread.sleep(400L);
                    }
                }
                // address becomes non-null only on a successful lookup, so the loop exits on the
                // first success, which may be attempt 1.
                if (address != null) {
                    break;
                }
                attempt++;
            }
            return address;
        } catch (Throwable thrown) {
            // sneakyThrow always throws; writing it as a throw gives this path the ending
            // statement Java's return rules require.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as InterruptedException) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
