package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class FastSwitchCoroutine2(
    private val activity: MainActivity,
    private val restart: Boolean,
    private val switcher: ServerProfile2,
) {
    suspend fun run() {
        try {
            // A timeout after 30 s falls back to XHTTP and reports connected. A cancellation is
            // passed on; any other exception clears reconnecting2 and enters recovery mode instead.
            withTimeout(30_000) {
                performFastSwitch2(activity, restart, switcher)
            }
        } catch (_: TimeoutCancellationException) {
            VpnLogger.instance.logException("performFastSwitch: TIMEOUT after 30s, forcing XHTTP", null)
            activity.reconnecting2 = false
            activity.vpnMode = VpnMode.XHTTP
            activity.started = false
            activity.updateServiceNotification("Мобильный интернет")
            activity.applyStateToUi(connected = true)
            MainActivity.startHealthProbing(activity)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            VpnLogger.instance.logError("performFastSwitch failed: ${e.message}")
            activity.reconnecting2 = false
            activity.enterRecoveryMode()
        }
    }
}

/**
 * Switches to [switcher]'s fixed server when [restart] and it is in the server list, otherwise to
 * the next working server; with none left, the full cascade runs.
 */
internal suspend fun performFastSwitch2(activity: MainActivity, restart: Boolean, switcher: ServerProfile2) {
    val target = switcher.target
    val fixed = if (restart && target != null) activity.cachedState.firstOrNull { it.host == target.host && it.port == target.port } else null
    val server = fixed ?: withContext(Dispatchers.Default, NextServerCoroutine(activity, null))
    if (server != null) {
        activity.fastSwitchCoroutine(server)
    } else {
        activity.reconnecting2 = false
        activity.startCascade("fastswitch-none", false)
    }
}
