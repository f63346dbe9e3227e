/*
 * Builds a JSON heartbeat from the activity's device id, a constant version field, the given mode
 * and server uid, the current network type, the OS release and the traffic totals from VpnPrefs,
 * then posts it through the activity's postJson and logs the HTTP code it gets back.
 */
package app.vpn

import android.content.Context
import android.os.Build
import com.soltanex.MainActivity
import org.json.JSONObject

/**
 * Sends a heartbeat with device, mode, network type, OS version and traffic
 * totals to /api/apk/heartbeat and logs the resulting HTTP code.
 */
class HeartbeatSender(
    private val activity: MainActivity,
    private val mode: String?,
    private val serverUid: String?,
) {
    fun run() {
        val json = JSONObject().apply {
            put("device", activity.hwid)
            put("version", 308)
            put("mode", mode)
            // A null serverUid is sent as an empty string so the field is always present.
            put("server_uid", serverUid ?: "")
            // Network info
            var net = "unknown"
            // Any failure while reading connectivity leaves net as "unknown", as does having no
            // active network or one that is neither Wi-Fi nor cellular.
            try {
                val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
                val ni = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                if (ni != null) {
                    if (ni.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) {
                        net = "WiFi"
                    } else if (ni.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        try {
                            val tm = activity.getSystemService(Context.TELEPHONY_SERVICE) as android.telephony.TelephonyManager
                            // Every cellular type other than LTE and NR, including an unknown
                            // type, is reported as "3G".
                            net = when (tm.dataNetworkType) {
                                android.telephony.TelephonyManager.NETWORK_TYPE_LTE -> "LTE"
                                android.telephony.TelephonyManager.NETWORK_TYPE_NR -> "5G"
                                else -> "3G"
                            }
                        } catch (e: SecurityException) {
                            // dataNetworkType can throw SecurityException without the phone-state
                            // permission; the generic "cellular" label is used then.
                            net = "cellular"
                        }
                    }
                }
            } catch (e: Exception) { /* ignore */ }
            put("network_type", net)
            // OS version
            put("os_version", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            // Traffic totals
            put("rx_bytes", VpnPrefs.totalDownload)
            put("tx_bytes", VpnPrefs.totalUpload)
        }
        val payload = json.toString().toByteArray(Charsets.UTF_8)
        val response = activity.postJson("/api/apk/heartbeat", payload)
        // A null response is logged as code -1.
        val code = response?.code ?: -1
        val logMsg = "sendHeartbeat: HTTP $code mode=$mode"
        VpnLogger.instance.logDebug(logMsg)
    }
}
