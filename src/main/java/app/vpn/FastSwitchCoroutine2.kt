package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

private class FastSwitchCoroutine2(
    private val activity: MainActivity,
    private val restart: Boolean,
    private val switcher: ServerProfile2,
) {
    suspend fun run() {
        try {
            // A timeout after 30 s falls back to XHTTP and reports connected. Any other exception
            // clears reconnecting2 and enters recovery mode instead.
            withTimeout(30_000) {
                performFastSwitch2(activity, restart, switcher)
            }
        } catch (_: TimeoutCancellationException) {
            AppLogger.instance.logException("performFastSwitch: TIMEOUT after 30s, forcing XHTTP", null)
            activity.reconnecting2 = false
            activity.vpnMode = ConnectionMode.XHTTP
            activity.started = false
            activity.updateServiceNotification("Мобильный интернет")
            activity.applyStateToUi(connected = true)
            MainActivity.startHealthProbing(activity)
        } catch (e: Exception) {
            AppLogger.instance.logError("performFastSwitch failed: ${e.message}")
            activity.reconnecting2 = false
            activity.enterRecoveryMode()
        }
    }
}
