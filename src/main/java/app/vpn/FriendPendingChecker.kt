/*
 * Asks the backend whether a friend device is waiting for setup for this hwid. On the main thread
 * it then either starts the status animation and opens the friend setup dialog, or clears the
 * animation.
 */
package app.vpn

import com.soltanex.MainActivity
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FriendPendingChecker(private val activity: MainActivity) {
    suspend fun run() {
        try {
            val stRaw = MainActivity.getApi(activity, "/api/apk/friend-pending?device=${activity.hwid}")
            // A null response does nothing and leaves the current animation alone. All exceptions
            // are swallowed.
            if (stRaw != null) {
                // The reply is scanned with regexes, not parsed: the first numeric device_id and
                // the first quoted name are taken. A missing name becomes an empty string, but a
                // missing device_id clears the animation.
                val stDeviceIdMatcher = Pattern.compile("\"device_id\"\\s*:\\s*(\\d+)").matcher(stRaw)
                val stDeviceId = if (stDeviceIdMatcher.find()) stDeviceIdMatcher.group(1).toInt() else null
                val stName = Regex("\"name\"\\s*:\\s*\"([^\"]*)\"").find(stRaw)?.groupValues?.get(1) ?: ""
                if (stDeviceId != null) {
                    withContext(Dispatchers.Main) {
                        AnimateStatusAlpha(activity, stDeviceId, null).invoke(this, null)
                        activity.showFriendSetupDialog(stDeviceId, stName)
                    }
                } else {
                    withContext(Dispatchers.Main) { ClearStatusAnimation(activity, null).invoke(this, null) }
                }
            }
        } catch (e: Exception) {}
    }
}
