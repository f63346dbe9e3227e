/*
 * Posts this app's device id, the target device id and the new name. Returns true for any non-null
 * response from postJson, whatever it contains.
 */
package app.vpn.ui

import android.content.Context

class RenameDeviceJob(
    private val appContext: Context,
    private val device: Device,
    private val newName: String,
) {
    fun run(): Boolean {
        val myDeviceId = ApiClient.deviceId(appContext)
        val body = org.json.JSONObject()
            .put("device", myDeviceId)
            .put("device_id", device.id)
            .put("name", newName)
        val resp = ApiClient.postJson("/api/apk/device/rename", body)
        return resp != null
    }
}
