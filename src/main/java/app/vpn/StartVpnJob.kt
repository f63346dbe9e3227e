/*
 * Brings the full tunnel up by sending three start actions to MyVpnService in order, then marks
 * the activity as connected. After the service calls, it sets the activity's connection flags and
 * names the node from the current profile. It then updates the notification and UI and starts the
 * timers and health probing. Any exception along the way clears the pending flag and shows a
 * disconnected UI and a toast instead.
 */
package app.vpn

import android.content.Intent
import android.widget.Toast
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import com.soltanex.VpnTileService
import kotlinx.coroutines.delay

internal suspend fun MainActivity.startFullVpn() {
    try {
        // Start the VPN interface, then Xray, then the hev tunnel, pausing after each step.
        startForegroundService(Intent(this, MyVpnService::class.java).apply {
            action = "com.soltanex.START_VPN"
            putExtra("vpn_mode", false)
        })
        // The fixed pauses are the only ordering between steps; nothing here waits for the service
        // to confirm the previous action.
        delay(500)
        startForegroundService(Intent(this, MyVpnService::class.java).apply {
            action = "com.soltanex.START_XRAY"
        })
        delay(1000)
        startForegroundService(Intent(this, MyVpnService::class.java).apply {
            action = "com.soltanex.START_HEV"
            putExtra("sfu_mode", true)
        })
        delay(500)

        // The state changes only after all three actions were sent: tunnelUp marks the tunnel as
        // running, while started and connectPending are cleared.
        tunnelUp = true
        started = false
        connectPending = false
        vpnMode = VpnMode.XHTTP
        // Uses a fixed display name when no profile is selected; the same name goes to the log and
        // to the notification.
        val nodeName = currentProfile?.name ?: "\u041c\u043e\u0431\u0438\u043b\u044c\u043d\u044b\u0439 \u0438\u043d\u0442\u0435\u0440\u043d\u0435\u0442"
        VpnLogger.instance.logInfo("startFullVpn(): XHTTP connected successfully ($nodeName)")
        updateServiceNotification(nodeName)
        applyStateToUi(true)
        startTimers()
        startHealthProbing()
        VpnTileService.requestTileRefresh(this@startFullVpn)
        // The profile uid passed here is null when no profile is selected.
        reportEvent("xhttp", currentProfile?.uid)
    } catch (error: Exception) {
        // Clearing connectPending allows a new connect attempt; service actions that were already
        // sent are not undone here.
        connectPending = false
        applyStateToUi(false)
        VpnLogger.instance.logException("startFullVpn() failed", error)
        Toast.makeText(this, "Connection failed: ${error.message}", Toast.LENGTH_LONG).show()
    }
}
