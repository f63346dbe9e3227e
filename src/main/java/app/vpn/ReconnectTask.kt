/*
 * Reconnects according to the stored server selection, and clears activity.reconnecting in finally
 * after a normal run, an early return or an error. In auto-select mode it clears failed servers,
 * stops all services, waits 600 ms and connects automatically. Otherwise it first looks up the
 * selected uid in appServers, then tries a stored index into vpnServers, and finally falls back to
 * a non-fixed fast switch.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.delay

suspend fun reconnectTask(activity: MainActivity) {
    try {
        activity.runOnUiThread(StatusMessageRunnable(activity, "\u041f\u0435\u0440\u0435\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435...", 2131034188))
        if (VpnPrefs.isAutoSelectServer) {
            activity.failedServers.clear()
            activity.stopAllServices()
            delay(600)
            activity.connectAuto(false)
            return
        }
        val selectedUid = VpnPrefs.selectedServerUid
        val matched = activity.appServers.firstOrNull { listItem -> listItem.uid == selectedUid }
        when {
            // A "bunker" selection does nothing after posting the status message.
            selectedUid == "bunker" -> return
            matched != null -> MainActivity.switchToServer(activity, matched)
            else -> {
                val selectedIndex = VpnPrefs.prefs.getInt("selected_server_index", -1)
                // -1 means no stored index. An index outside vpnServers falls back to a
                // non-fixed switch, so with size 3 an index of 3 is not used.
                if (selectedIndex != -1 && activity.vpnServers.isNotEmpty() && selectedIndex < activity.vpnServers.size) {
                    // The condition already bounds the index, so coerceIn leaves it unchanged:
                    // with three servers, 2 stays 2.
                    val safeIndex = selectedIndex.coerceIn(0, activity.vpnServers.size - 1)
                    activity.performFastSwitch(isFixedMode = true, targetKey = activity.vpnServers[safeIndex])
                } else {
                    activity.performFastSwitch(isFixedMode = false, targetKey = null)
                }
            }
        }
    } catch (e: Exception) {
        VpnLogger.logWarning("requestReconnect error: ${e.message}")
    } finally {
        activity.reconnecting = false
    }
}
