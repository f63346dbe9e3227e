/*
 * Reads remaining_gb from the link endpoint for this hwid, stores it in VpnPrefs, and then hands
 * the same value to a main-thread call.
 */
package app.vpn

import com.soltanex.MainActivity
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TrafficRefresher(private val activity: MainActivity) {
    suspend fun refresh() {
        try {
            VpnLogger.instance.d("refreshTrafficFromServer: fetching...")
            val raw = MainActivity.getApi(activity, "/api/apk/link?device=${activity.hwid}")
            if (raw != null) {
                // Only digits and dots match, so a negative value is not found and nothing is
                // saved. A value such as 1.2.3 matches but fails toFloatOrNull and is dropped.
                val matcher = Pattern.compile("\"remaining_gb\"\\s*:\\s*([\\d.]+)").matcher(raw)
                if (matcher.find()) {
                    val remaining = matcher.group(1).toFloatOrNull()
                    if (remaining != null) {
                        VpnPrefs.setRemainingGb(remaining)
                        withContext(Dispatchers.Main) { NoOpFloatSetter(activity, remaining, null).invoke(this, null) }
                    }
                }
            }
        } catch (e: Exception) {}
    }
}
