package app.vpn

import com.soltanex.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Coroutine body for the WAKE_RECONNECT broadcast; [continuation] is not used. */
class WakeReconnectJob(private val activity: MainActivity, continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        // Reconnects after 500 ms only if the tunnel is up and idle.
        delay(500)
        if ((activity.tunnelUp || activity.started) && !activity.fastSwitching && !activity.checkingLink) {
            activity.reconnectOnNetworkChange()
        }
    }
}
