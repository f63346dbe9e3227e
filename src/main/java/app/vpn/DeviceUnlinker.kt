/*
 * Asks the backend to unlink this device. Then, on the main thread, it dismisses the optional
 * progress dialog and reports the result with a toast. The request runs on the caller's
 * dispatcher, and only the UI and prefs work is moved to Dispatchers.Main.
 */
package app.vpn

import android.app.ProgressDialog
import android.widget.Toast
import app.net.NetworkClient
import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceUnlinker(private val activity: MainActivity, private val dialog: ProgressDialog?) {
    suspend fun run() {
        var success = false
        try {
            val body = """{"device":"${activity.hwid}"}""".toByteArray()
            val resp = RelayApiClient(NetworkClient(activity, 3)).post(
                path = "/api/apk/device/unlink",
                hwid = activity.hwid,
                body = body
            )
            // A null response or an exception leaves success false, so a network failure is
            // reported as a failed removal and no local state changes.
            val rc = resp?.code ?: -1
            VpnLogger.instance.i("unlinkDevice: rc=$rc")
            success = rc == 200
        } catch (e: Exception) {
            VpnLogger.instance.e("unlinkDevice error: ${e.message}")
        }
        withContext(Dispatchers.Main) {
            dialog?.dismiss()
            if (success) {
                // Only a 200 reply clears local state. Every stored link field is reset to empty,
                // zero or false, including the two friend keys written directly through
                // prefs.edit(), before the link UI is refreshed.
                VpnPrefs.setLinked(false)
                VpnPrefs.setLinkedUsername("")
                VpnPrefs.setRemainingGb(0f)
                VpnPrefs.setTotalGb(0f)
                VpnPrefs.setExpiresAt("")
                VpnPrefs.setDeviceUuid("")
                VpnPrefs.setOwnerUserId(0L)
                VpnPrefs.prefs.edit().putBoolean("is_friend_device", false).apply()
                VpnPrefs.prefs.edit().putString("friend_token", "").apply()
                VpnPrefs.setPendingFriendToken("")
                activity.updateLinkUI()
                Toast.makeText(activity, "Устройство удалено", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(activity, "Ошибка удаления", Toast.LENGTH_SHORT).show()
            }
            // In headless mode the activity closes whether or not removal succeeded.
            if (activity.headless) activity.closeHeadless()
        }
    }
}
