/*
 * Posts the device name, model, a fixed version number and the Android release with its API level
 * as JSON to /api/apk/link, then logs the HTTP status.
 */
package app.vpn

import com.soltanex.MainActivity
import org.json.JSONObject

class DeviceInfoReporter(
    private val deviceName: String,
    private val model: String,
    private val activity: MainActivity
) {
    suspend fun report() {
        try {
            val osVer = "Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})"
            val info = JSONObject()
                .put("device", deviceName)
                .put("model", model)
                .put("version", 308)
                .put("os_version", osVer)
            // A null response becomes -1 so the log line still shows a code. Any exception is
            // logged by its message and is not rethrown.
            val rc = MainActivity.postJson(
                activity,
                "/api/apk/link",
                info.toString().toByteArray()
            )?.code ?: -1
            VpnLogger.instance.i("postDeviceModel: code=$rc")
        } catch (e: Exception) {
            VpnLogger.instance.e("postDeviceModel error: ${e.message}")
        }
    }
}
