package app.vpn;

import java.net.InetAddress;

/**
 * Resolves a host name to one address string, or returns null.
 */
public final class ResolveHostCoroutine2 extends Z4.i_2 implements g5.e_2 {
    public final String host;

    public ResolveHostCoroutine2(String str, X4.d_2 continuation) {
        super(2, continuation);
        this.host = str;
    }

    @Override
    public final X4.d_2 create(Object obj, X4.d_2 continuation) {
        return new ResolveHostCoroutine2(this.host, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ResolveHostCoroutine2) create((q5.B_2) obj, (X4.d_2) obj2)).invokeSuspend(T4.p_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            Y4.a_2 coroutineSingletons = Y4.a_2.COROUTINE_SUSPENDED;
            a.a_2.V(obj);
            String address = null;
            // up to three attempts, 400 ms apart
            for (int attempt = 1; attempt < 4; attempt++) {
                try {
                    address = InetAddress.getByName(this.host).getHostAddress();
                    // A null address without an exception moves on to the next attempt with no
                    // pause.
                    if (address != null) {
                        return address;
                    }
                } catch (Exception e) {
                    if (attempt < 3) {
                        Thread.sleep(400L);
                    }
                }
            }
            return address;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rethrows any throwable unchanged, including checked ones such as InterruptedException from
     * sleep, without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
