/*
 * Starts a Hysteria tunnel from the activity and decides whether to keep it. The tunnel is
 * launched inline, and after a 2-second pause on the IO dispatcher a liveness check runs. On
 * success the tunnel is marked up, the server is remembered and monitoring starts. A failed check
 * or any exception resets the mode and sends a stop intent to the VPN service.
 */
package app.vpn

import android.content.Intent
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import com.soltanex.VpnTileService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun startHysteriaVpn(activity: MainActivity, server: ServerInfo) {
    try {
        // connectPending is cleared on every exit path below: success, failed check and exception.
        activity.connectPending = true
        activity.applyStateToUi(connecting = true)
        activity.startHysteriaInline(server)
        activity.vpnMode = VpnMode.HYSTERIA
        activity.setSessionServer(server)
        val verified = withContext(Dispatchers.IO) {
            verifyHysteriaConnection(activity)
        }
        if (verified) {
            activity.started = false
            activity.tunnelUp = true
            activity.connectPending = false
            // The server is saved as host:port and the date as yyyy-MM-dd with Locale.US, so the
            // digits stay ASCII whatever the device locale.
            VpnPrefs.instance.saveLastWorkingServerHost("${server.host}:${server.port}")
            VpnPrefs.instance.saveLastAutoSelectDate(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
            activity.updateServiceNotification("⚡ Hysteria")
            activity.applyStateToUi(connected = true)
            activity.startTimers()
            activity.startHealthProbing()
            VpnTileService.requestTileRefresh(activity)
            activity.reportEvent("hysteria", server.uid)
            VpnLogger.instance.logInfo("startHysteriaVpn(): connected and verified")
        } else {
            VpnLogger.instance.logWarning("startHysteriaVpn(): verification failed")
            activity.vpnMode = VpnMode.NONE
            val stopIntent = Intent(activity, MyVpnService::class.java).apply {
                action = "com.soltanex.STOP_VPN"
            }
            activity.startService(stopIntent)
            activity.connectPending = false
            activity.applyStateToUi()
        }
    } catch (e: Exception) {
        VpnLogger.instance.logError("startHysteriaVpn(): error: ${e.message}")
        activity.vpnMode = VpnMode.NONE
        val stopIntent = Intent(activity, MyVpnService::class.java).apply {
            action = "com.soltanex.STOP_VPN"
        }
        activity.startService(stopIntent)
        activity.connectPending = false
        activity.applyStateToUi()
    }
}

/** Gives the Hysteria tunnel a moment to come up, then checks it reaches the internet. */
private suspend fun verifyHysteriaConnection(activity: MainActivity): Boolean {
    // This runs on the IO dispatcher chosen by the caller, and the 2000 ms wait comes before the
    // single check.
    delay(2000)
    return MainActivity.checkTunnelAlive(activity, "Hysteria")
}
