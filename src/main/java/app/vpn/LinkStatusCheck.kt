/*
 * Asks the link endpoint about this device's hwid and reads the reply with substring and regex
 * checks, not a JSON parser. A linked reply stores the account fields in VpnPrefs, reports device
 * info on the first link only, and then runs the service restart on the main thread. An unlinked
 * reply that still has a "linked" key clears the link and UUID and runs the service stop. A null
 * reply or a body with no "linked" key changes nothing, and exceptions are only logged.
 */
package app.vpn

import android.os.Build
import com.soltanex.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun linkStatusCheck(activity: MainActivity) {
    try {
        val stats = MainActivity.getApi(activity, "/api/apk/link?device=" + activity.hwid)
        if (stats == null) return
        // Only the unspaced form and the single-space form count, so a reply with other spacing
        // reads as not linked.
        val linked = stats.contains("\"linked\":true") || stats.contains("\"linked\": true")
        // This only tests whether the key is present, so an HTML or other body without it returns
        // early and no reset happens.
        val validJson = stats.contains("\"linked\"")
        VpnLogger.logInfo("checkLinkStatus: linked=$linked validResponse=$validJson")
        if (linked) {
            val username = Regex("\"username\"\\s*:\\s*\"([^\"]*)\"").find(stats)
            // Captures take digits and dots only, so 12.5 parses, while "1.2.3" fails
            // toFloatOrNull and is stored as 0.
            val remaining = Regex("\"remaining_gb\"\\s*:\\s*([\\d.]+)").find(stats)
            val total = Regex("\"total_gb\"\\s*:\\s*([\\d.]+)").find(stats)
            val expires = Regex("\"expires_at\"\\s*:\\s*\"([^\"]*)\"").find(stats)
            val uuid = Regex("\"uuid\"\\s*:\\s*\"([^\"]*)\"").find(stats)
            val isFriend = stats.contains("\"is_friend_device\":true") || stats.contains("\"is_friend_device\": true")
            val owner = Regex("\"owner_user_id\"\\s*:\\s*(\\d+)").find(stats)
            // This is read before setLinked(true), which lets the first change to linked be
            // detected.
            val wasLinked = VpnPrefs.isLinked
            VpnPrefs.setLinked(true)
            VpnPrefs.prefs.edit().putBoolean("is_friend_device", isFriend).apply()
            VpnPrefs.setLinkedUsername(if (username != null) username.groupValues[1] ?: "" else "")
            val remainingGb = if (remaining != null) (remaining.groupValues[1]?.toFloatOrNull() ?: 0f) else 0f
            VpnPrefs.setRemainingGb(remainingGb)
            val totalGb = if (total != null) (total.groupValues[1]?.toFloatOrNull() ?: 0f) else 0f
            VpnPrefs.setTotalGb(totalGb)
            VpnPrefs.setExpiresAt(if (expires != null) expires.groupValues[1] ?: "" else "")
            val ownerId = if (owner != null) {
                owner.groupValues[1]?.toLongOrNull() ?: 0L
            } else 0L
            VpnPrefs.setOwnerUserId(ownerId)
            var uuidValue = ""
            if (uuid != null) {
                uuidValue = uuid.groupValues[1] ?: ""
            }
            // An absent or empty uuid keeps the UUID that was already stored.
            if (uuidValue.isNotEmpty()) {
                VpnPrefs.setDeviceUuid(uuidValue)
                VpnLogger.logInfo("checkLinkStatus: credential provisioned")
            }
            // The report runs in its own IO scope and is not awaited, so its errors never reach
            // this catch.
            if (!wasLinked) {
                val label = Build.MANUFACTURER + " " + Build.MODEL
                val target = activity
                val apiPath = target.hwid
                CoroutineScope(Dispatchers.IO).launch {
                    DeviceInfoReporter(
                        deviceName = apiPath,
                        model = label,
                        activity = target
                    ).report()
                }
            }
            withContext(Dispatchers.Main) {
                ServiceRestartCoroutine(activity)
            }
            return
        }
        if (!validJson) {
            VpnLogger.logWarning("checkLinkStatus: не-JSON ответ (HTML/синкхол) — привязку НЕ трогаем")
            return
        }
        // An unlinked reply within 30 s of lastFriendActivationAt is ignored. A reply 20 s after
        // activation keeps the link.
        if (System.currentTimeMillis() - activity.lastFriendActivationAt < 30000L) {
            VpnLogger.logWarning("checkLinkStatus: server says unlinked but activation was <30s ago, skipping reset")
            return
        }
        // This point is reached only when the reply has the key, is not linked, and falls outside
        // the 30 s window.
        VpnPrefs.setLinked(false)
        VpnPrefs.setDeviceUuid("")
        withContext(Dispatchers.Main) {
            ServiceStopCoroutine(activity)
        }
    } catch (e: Exception) {
        VpnLogger.logError("checkLinkStatus error: " + e.message)
    }
}
