package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class FastSwitchJob(
    private val activity: MainActivity,
    private val isFixedMode: Boolean,
    private val switchTarget: FastSwitchTarget,
) {
    suspend fun run() {
        try {
            // A timeout after 30 s falls back to XHTTP and reports connected. A cancellation is
            // passed on; any other exception clears fastSwitching and enters recovery mode instead.
            withTimeout(30_000) {
                switchToTargetOrNext(activity, isFixedMode, switchTarget)
            }
        } catch (_: TimeoutCancellationException) {
            VpnLogger.instance.logException("performFastSwitch: TIMEOUT after 30s, forcing XHTTP", null)
            activity.fastSwitching = false
            activity.vpnMode = VpnMode.XHTTP
            activity.started = false
            activity.updateServiceNotification("Мобильный интернет")
            activity.applyStateToUi(connected = true)
            MainActivity.startHealthProbing(activity)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            VpnLogger.instance.logError("performFastSwitch failed: ${e.message}")
            activity.fastSwitching = false
            activity.enterRecoveryMode()
        }
    }
}

/**
 * Switches to [switchTarget]'s fixed server when [isFixedMode] and it is in the server list,
 * otherwise to the next working server; with none left, the full cascade runs.
 */
internal suspend fun switchToTargetOrNext(activity: MainActivity, isFixedMode: Boolean, switchTarget: FastSwitchTarget) {
    val target = switchTarget.target
    val fixed = if (isFixedMode && target != null) activity.appServers.firstOrNull { it.host == target.host && it.port == target.port } else null
    val server = fixed ?: withContext(Dispatchers.Default, NextServerCoroutine(activity, null))
    if (server != null) {
        activity.fastSwitchToServer(server)
    } else {
        activity.fastSwitching = false
        activity.startCascade("fastswitch-none", false)
    }
}
