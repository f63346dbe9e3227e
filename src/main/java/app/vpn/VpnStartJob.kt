/*
 * Brings up VPN Reality mode by sending MyVpnService three foreground-service intents in a fixed
 * order, with pauses between them: first the VPN setup carrying the config's host, port, sni, pbk
 * and sid, then xray, then hev. Only after all three does it mark the tunnel up, clear
 * connectPending, set the mode, refresh the notification, UI and tile, start timers and health
 * probing, and report the event. Any exception instead clears started and connectPending, resets
 * the UI and shows a toast.
 */
package app.vpn

import android.content.Intent
import android.widget.Toast
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import com.soltanex.VpnTileService
import kotlinx.coroutines.delay

// ===== VPN REALITY MODE =====

internal suspend fun MainActivity.startFullVpnMode(config: RealityConfig) {
    try {
        val startVpn = Intent(this, MyVpnService::class.java).apply {
            action = "com.soltanex.START_VPN"
            putExtra("vpn_mode", true)
            putExtra("vpn_host", config.host)
            putExtra("vpn_port", config.port)
            putExtra("vpn_sni", config.sni)
            putExtra("vpn_pbk", config.pbk)
            putExtra("vpn_sid", config.sid)
        }
        startForegroundService(startVpn)
        // Fixed pauses of 500, 1000 and 500 ms, two seconds in all, separate the stages; no reply
        // from the service is awaited.
        delay(500)

        val xrayIntent = Intent(this, MyVpnService::class.java).apply {
            action = "com.soltanex.START_XRAY"
        }
        startForegroundService(xrayIntent)
        delay(1000)
        val hevIntent = Intent(this, MyVpnService::class.java).apply {
            action = "com.soltanex.START_HEV"
            putExtra("sfu_mode", true)
        }
        startForegroundService(hevIntent)
        delay(500)

        // Commit только после запуска всех этапов сервиса
        tunnelUp = true
        started     = true
        connectPending = false
        vpnMode = VpnMode.VPN_REALITY
        VpnLogger.logInfo("startFullVpnMode(): VPN Reality connected successfully")
        updateServiceNotification("VPN подключено")
        MainActivity.applyStateToUi(this, true, false, 2)
        startTimers()
        MainActivity.startHealthProbing(this)
        VpnTileService.requestTileRefresh(this)
        // Отчёт о подключении: тип по профилю ("x5" → "x5_reality"), uid профиля если он есть.
        val t = currentProfile
        MainActivity.reportEvent(this, if (t?.type == "x5") "x5_reality" else "reality", t?.uid)

    } catch (e: Exception) {
        connectPending = false
        started = false
        MainActivity.applyStateToUi(this, false, false, 2)
        VpnLogger.logException("startFullVpnMode() failed", e)
        Toast.makeText(this, "VPN подключение не удалось: ${e.message}\nПопробуйте обычный режим", Toast.LENGTH_LONG).show()
    }
}
