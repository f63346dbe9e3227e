/*
 * Applies the result of a friend-code activation request. An HTTP 200 links the device, stores the
 * friend token, clears the pending token, saves a UUID taken from the config text, sends a device
 * report in the background and refreshes link status. Any other status only shows an error toast
 * chosen by the code. Both branches show toasts, so run() must be called on the main thread.
 */
package app.vpn

import android.os.Build
import android.widget.Toast
import com.soltanex.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FriendActivationCoroutine(
    private val httpCode: Int?,
    private val activity: MainActivity,
    private val friendToken: String,
    private val configText: String,
) {
    suspend fun run() {
        if (httpCode == 200) {
            activity.lastFriendActivationAt = System.currentTimeMillis()
            VpnPrefs.setLinked(true)
            VpnPrefs.prefs.edit().putString("friend_token", friendToken).apply()
            VpnPrefs.setPendingFriendToken("")
            val uuid = Regex("vless://([0-9a-f\\-]{36})@").find(configText)?.groupValues?.get(1) ?: ""
            if (uuid.isNotEmpty()) {
                VpnPrefs.setDeviceUuid(uuid)
            }
            VpnLogger.instance.logInfo("Friend activation OK, credential provisioned")
            val dn = Build.MANUFACTURER + " " + Build.MODEL
            val hwid = activity.hwid
            // The device name and hwid are read before launching. The report runs in a new IO
            // scope that is not bound to the activity, so leaving the screen does not cancel it.
            CoroutineScope(Dispatchers.IO).launch {
                DeviceInfoReporter(hwid, dn, activity).report()
            }
            Toast.makeText(activity, "Устройство подключено!", Toast.LENGTH_SHORT).show()
            activity.checkLinkStatus()
        } else {
            // A null code means no HTTP response came back, so it is reported as a network error
            // rather than a status.
            when (httpCode) {
                null ->
                    Toast.makeText(activity, "Ошибка сети", Toast.LENGTH_LONG).show()
                404 ->
                    Toast.makeText(activity, "Недействительный код", Toast.LENGTH_LONG).show()
                410 ->
                    Toast.makeText(activity, "Ссылка больше не активна", Toast.LENGTH_LONG).show()
                403 ->
                    Toast.makeText(activity, "Устройство заблокировано", Toast.LENGTH_LONG).show()
                else ->
                    Toast.makeText(activity, "Ошибка активации: $httpCode", Toast.LENGTH_LONG).show()
            }
        }
    }
}
