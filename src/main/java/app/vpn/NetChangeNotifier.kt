package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class NetChangeNotifier(private val activity: MainActivity) {
    suspend fun run(scope: CoroutineScope) {
        delay(800)
        if (!scope.isActive) return
        // Acts only while the tunnel is up, and skips while any connect, reconnect, link
        // check or cascade runs, or the generation is stale.
        if (!(activity.tunnelUp || activity.started) || activity.fastSwitching) return
        if (activity.connectPending || activity.reconnecting || activity.checkingLink || activity.isCascadeRunning() || !activity.isGenerationCurrent()) return
        VpnPrefs.setLastCascadeStep("")
        VpnPrefs.setLastCascadeStepAt(0)
        if (!activity.connectTierOptimisticIfAutoSelect("netchange")) {
            activity.startReconnect("netchange")
        }
    }
}
