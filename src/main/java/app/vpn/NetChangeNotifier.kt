package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class NetChangeNotifier(private val activity: MainActivity) {
    suspend fun run(scope: CoroutineScope) {
        delay(800)
        if (!scope.isActive) return
        // Acts only after a first launch or start, and skips while any connect, reconnect, link
        // check or cascade runs, or the generation is stale.
        if (!(activity.firstLaunch || activity.started) || activity.fastSwitching) return
        if (activity.connectPending || activity.reconnecting || activity.checkingLink || activity.isCascadeRunning() || !activity.isGenerationCurrent()) return
        VpnPrefs.setLastCascadeStep("")
        VpnPrefs.setLastCascadeStepAt(0)
        if (!activity.connectTierOptimistic2("netchange")) {
            activity.requestReconnect2("netchange")
        }
    }
}
