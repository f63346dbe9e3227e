package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.delay

class DelayedRefresher(private val activity: MainActivity) {
    suspend fun run() {
        // Reconnects after 500 ms only if launched or started and idle.
        delay(500)
        if ((activity.firstLaunch || activity.started) && !activity.reconnecting2 && !activity.checkingLink) {
            activity.reconnectOnNetworkChange()
        }
    }
}
