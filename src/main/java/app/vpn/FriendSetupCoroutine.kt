/*
 * Builds a JSON body from the device hwid and the friend's id, name and traffic limit, posts it to
 * the friend-setup endpoint, and turns the HTTP status into a toast.
 */
package app.vpn

import android.widget.Toast
import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Sends the friend access request and reports the outcome on the main thread. */
internal suspend fun MainActivity.friendSetupCoroutine(
    friendDeviceId: Int, name: String, limitGb: Float
) {
    try {
        val json = JSONObject()
            .put("device", hwid)
            .put("friend_device_id", friendDeviceId)
            .put("name", name)
            .put("limit_gb", limitGb)

        val resp = postJson("/api/apk/friend-setup", json.toString().toByteArray(Charsets.UTF_8))
        // A null response gives a null code, so it gets the error message like any status other
        // than 200.
        val code = resp?.code

        withContext(Dispatchers.Main) {
            if (!headless) Toast.makeText(this@friendSetupCoroutine,
                if (code == 200) "✅ Доступ открыт!"
                else "❌ Ошибка создания доступа",
                Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // Any exception from building or posting the request lands here and shows a generic
        // message. Like every toast here, it is skipped in headless mode.
        withContext(Dispatchers.Main) {
            if (!headless) Toast.makeText(this@friendSetupCoroutine, "Ошибка", Toast.LENGTH_LONG).show()
        }
    }
}
