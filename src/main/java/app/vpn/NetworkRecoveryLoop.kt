/*
 * Polls every 3 seconds for an active network while link checking is on and the generation is
 * current. Once a network appears, it restarts the tunnel cascade on the main thread and ends.
 */
package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

internal suspend fun networkRecoveryLoop(activity: MainActivity, failureTime: Long) {
    var attempt = 0
    while (coroutineContext.isActive && activity.checkingLink && activity.isGenerationCurrent()) {
        attempt++
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val hasNetwork = cm.activeNetwork != null
        if (hasNetwork) {
            VpnLogger.instance.logInfo("Recovery: network present -> restarting cascade from top (attempt $attempt)")
            withContext(Dispatchers.Main) { TunnelConfigs.restartCascade(activity) }
            return
        }
        withContext(Dispatchers.Main) { activity.showWaitingForNetwork() }
        // Alerts only after five minutes since failureTime, and only on every 100th attempt. If
        // failureTime is when the loop began, attempt 100 comes after about 297 s of delays, so
        // the first alert falls near attempt 200.
        if (System.currentTimeMillis() - failureTime > 5 * 60 * 1000L && attempt % 100 == 0) {
            MyVpnService.showAlert(activity, "VPNR ждёт появления сети...")
        }
        VpnLogger.instance.logDebug("Recovery: no network, waiting (attempt $attempt)")
        delay(3000)
    }
}
