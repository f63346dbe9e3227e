/*
 * Checks the tunnel on resume and reconnects only as a last resort. If probeTunnel already reports
 * ALIVE, nothing happens. Otherwise, in HYSTERIA mode, Vpnr.warmHysteria is called first and its
 * result or failure is logged, and then the tunnel is probed a second time. A reconnect with
 * reason "dead" starts only when four things hold: the second probe still fails, the tunnel is up
 * or started, fastSwitching is off, and no connect, link check, reconnect or cascade is in
 * progress. Every other path just logs and returns Unit.
 */
package app.vpn;

import com.soltanex.MainActivity;

import app.logging.ExceptionLogging;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import vpnr.Vpnr;

public final class ResumeWarmCheck extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public ResumeWarmCheck(MainActivity mainActivity, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ResumeWarmCheck(this.activity, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ResumeWarmCheck) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(result);
        TunnelHealth health = MainActivity.probeTunnel();
        TunnelHealth alive = TunnelHealth.ALIVE;
        // A first ALIVE result ends the run with no log line.
        if (health != alive) {
            if (this.activity.vpnMode == VpnMode.HYSTERIA) {
                try {
                    // A warm-up failure is caught and logged, so the second probe still runs.
                    String warmResult = Vpnr.warmHysteria();
                    VpnLogger.INSTANCE.logInfo("onResume: warmHysteria -> '" + warmResult + "'");
                } catch (Exception e) {
                    ExceptionLogging.appendAndLog(e, new StringBuilder("warmHysteria: "), VpnLogger.INSTANCE);
                }
            }
            // The second probe runs in every mode, so outside HYSTERIA it simply repeats the first
            // check.
            if (MainActivity.probeTunnel() != alive) {
                MainActivity mainActivity = this.activity;
                // Skip the reconnect when the tunnel is down (neither tunnelUp nor
                // started) or when fastSwitching is set.
                if ((!mainActivity.tunnelUp && !mainActivity.started) || mainActivity.fastSwitching) {
                    VpnLogger.INSTANCE.logInfo("onResume: туннель ожил (warm re-dial) -> без реконнекта");
                } else if (mainActivity.connectPending || mainActivity.checkingLink || mainActivity.reconnecting || mainActivity.isCascadeRunning()) {
                    VpnLogger.INSTANCE.logInfo("onResume: туннель ожил (warm re-dial) -> без реконнекта");
                } else {
                    // This is reached only when the second probe failed and every guard above was
                    // false.
                    VpnLogger.INSTANCE.logWarning("onResume: не ожил и после warm+пробы -> реконнект (бэкстоп)");
                    this.activity.startReconnect("dead");
                }
            } else {
                VpnLogger.INSTANCE.logInfo("onResume: туннель ожил (warm re-dial) -> без реконнекта");
            }
        }
        return Unit.INSTANCE;
    }
}
