/*
 * Runs the wake-job tunnel check inside a partial wake lock that lasts at most 10 s. It probes the
 * bunker tunnel through the active SOCKS port and tries a second time only if the first probe
 * fails. If the tunnel is dead it asks MyVpnService to reconnect, and shows a notification instead
 * if the service cannot be started. jobFinished is called on every path, without asking for a
 * reschedule.
 */
package app.vpn

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.soltanex.MyVpnService
import com.soltanex.WakeJobService
import vpnr.Vpnr

internal class WakeProbeCoroutine(
    private val service: WakeJobService,
    private val params: JobParameters,
) {
    suspend fun run() {
        try {
            try {
                val pm = service.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
                val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "vpnr:wakejob")
                // The 10 s timeout releases the lock even if a probe hangs before the finally
                // block below runs.
                wl.acquire(10_000)
                try {
                    val socksAddr = MyVpnService.activeSocksPort
                    fun probe() = Vpnr.isBunkerTunnelAlive(socksAddr)
                    val alive1 = probe()
                    // alive2 is true when either probe succeeds. A single transient failure
                    // therefore does not trigger a reconnect.
                    val alive2 = if (alive1) true else probe()
                    VpnLogger.instance.logInfo("WakeJobService: tunnel-probe (SOCKS $socksAddr) alive=$alive2 (re-probed)")
                    if (!alive2) {
                        val reconnectIntent = Intent(service.applicationContext, MyVpnService::class.java).apply {
                            action = "com.soltanex.WAKE_RECONNECT"
                        }
                        try {
                            // startService can throw, for example when the app is not allowed to
                            // start a service from the background. The user is then notified
                            // instead.
                            service.applicationContext.startService(reconnectIntent)
                        } catch (_: Exception) {
                            service.showReconnectNotification()
                        }
                    }
                } finally {
                    try { wl.release() } catch (_: Exception) {}
                }
            } catch (e: Exception) {
                VpnLogger.instance.logWarning("WakeJobService probe failed: ${e.message}")
            }
        } finally {
            // This outer finally also runs when acquiring the wake lock throws. Passing false
            // tells the scheduler not to retry the job.
            service.jobFinished(params, false)
        }
    }
}
