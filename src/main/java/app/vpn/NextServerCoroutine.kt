package app.vpn

import com.soltanex.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body: the next VPN or x5 server (not Hysteria) that is not the current one and has
 * not failed lately, or null when none is left. [continuation] is not used.
 */
class NextServerCoroutine(
    private val activity: MainActivity,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> ServerInfo? {
    override suspend fun invoke(scope: CoroutineScope): ServerInfo? = activity.appServers.firstOrNull {
        (it.type == "vpn" || it.type == "x5") && it.transport != "hysteria2" && it != activity.currentProfile &&
            it.uid?.let { uid -> activity.failedServers.contains(uid) } != true
    }
}
