/*
 * Fetches friend-device traffic for this hwid and finds the first device whose quota is used up
 * and whose alert has not been dismissed. It then shows a traffic-finished dialog for that device
 * on the main thread.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FriendTrafficLoader(private val activity: MainActivity) {
    suspend fun load() {
        try {
            val ftRaw = MainActivity.getApi(activity, "/api/apk/friend-traffic?device=${activity.hwid}")
            if (ftRaw != null) {
                // Each object must match this exact key order with no whitespace. remaining_gb may
                // be negative, but total_gb allows only digits and dots.
                val regex = Regex("\\{\"device_id\":(\\d+),\"name\":\"([^\"]*)\",\"remaining_gb\":([\\d.-]+),\"total_gb\":([\\d.]+)\\}")
                var depleted = false
                var dName = ""; var dId = 0; var dTotal = 0f
                val ms = regex.findAll(ftRaw).iterator()
                while (ms.hasNext()) {
                    val m = ms.next()
                    dId = m.groupValues[1].toInt()
                    dName = m.groupValues[2]
                    val rem = m.groupValues[3].toFloatOrNull() ?: -1f
                    val tot = m.groupValues[4].toFloatOrNull() ?: 0f
                    // Example: device 5 with remaining 0 and total 10, not in dismissedAlerts,
                    // stops the loop with dTotal 10. Remaining 0.5, total 0, or an unparseable
                    // remaining (read as -1) keeps the scan going.
                    if (rem == 0f && tot > 0f && !activity.dismissedAlerts.value.contains(dId)) {
                        dTotal = tot; depleted = true
                        break
                    }
                }
                // When nothing is depleted, dId and dName hold the last scanned object's values,
                // but no dialog is shown.
                if (depleted) {
                    withContext(Dispatchers.Main) { TrafficFinishedDialog(activity, dId, dName, dTotal) }
                }
            }
        } catch (e: Exception) {}
    }
}
