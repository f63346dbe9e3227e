/*
 * Sends requests to the relay API and turns the replies into app state, using the context held in
 * appContext. If appContext is null, every request returns null. requestApi (GET) and postJson
 * (POST JSON) each build a new RelayApiClient per call. When no device is given, both fall back to
 * the hashed device id. fetchInvite, refreshLink and setDeviceBlocked are built on these two.
 * refreshLink reads the link reply by text matching and copies account fields into VpnPrefs.
 */
package app.vpn.ui

import app.vpn.VpnPrefs

import android.content.Context

import org.json.JSONObject

object ApiClient {
    /**
     * Volatile, so a context set on one thread is seen by requests made on other threads.
     */
    @Volatile var appContext: Context? = null

    fun requestApi(path: String, device: String): String? {
        val ctx = appContext ?: return null
        val client = app.vpn.RelayApiClient(app.net.NetworkClient(ctx, 3))
        val dev = device.takeIf { it.isNotBlank() } ?: appContext?.let { app.vpn.TunnelConfigs.deviceIdHash(it) } ?: ""
        val raw = client.get(path, dev, MultiLambda(3)) ?: return null
        return raw.bodyText()
    }

    fun deviceId(context: Context): String = app.vpn.TunnelConfigs.deviceIdHash(context)

    fun fetchInvite(device: String): InviteInfo? {
        // The device goes only into the query string. Passing "" as the device argument makes
        // requestApi use the hashed id instead.
        val raw = requestApi("/api/apk/invite?device=$device", "") ?: return null
        return try {
            val j = JSONObject(raw)
            InviteInfo(
                status      = if (!j.optBoolean("linked", true)) "unlinked" else if (j.has("error")) "error" else j.optString("status", "ready"),
                refCode     = j.optString("ref_code", ""),
                pageUrl     = j.optString("page_url", ""),
                installUrl  = j.optString("install_url", ""),
                apkUrl      = j.optString("apk_url", ""),
            )
        } catch (_: Exception) { null }
    }

    fun postJson(path: String, j: JSONObject): JSONObject? {
        val ctx = appContext ?: return null
        val body = j.toString().toByteArray(java.nio.charset.StandardCharsets.UTF_8)
        val client = app.vpn.RelayApiClient(app.net.NetworkClient(ctx, 3))
        val device = j.optString("device", "").takeIf { it.isNotBlank() } ?: appContext?.let { app.vpn.TunnelConfigs.deviceIdHash(it) } ?: ""
        val raw = client.post(path, device, body, "application/json", MultiLambda(6)) ?: return null
        val text = raw.bodyText()
        // A reply that is not JSON gives null, so callers treat it the same as no reply.
        return try { JSONObject(text) } catch (_: Exception) { null }
    }

    fun refreshLink(device: String): Boolean {
        // With no reply, the cached link state is returned unchanged.
        val raw = requestApi("/api/apk/link?device=$device", device) ?: return VpnPrefs.isLinked
        // Plain text search, so only "linked":true with no space or one space after the colon
        // matches. Any other spacing counts as not linked.
        val linked = raw.contains("\"linked\":true") || raw.contains("\"linked\": true")
        app.vpn.VpnLogger.logInfo("refreshLink: linked=$linked")
        if (linked) {
            // The first check to see the link reports the device model (as linkStatusCheck does).
            if (!VpnPrefs.isLinked) {
                // The result is ignored, so a failed model post still lets the device be marked
                // linked below.
                postJson("/api/apk/link", JSONObject().put("device", device).put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL))
            }
            VpnPrefs.setLinked(true)
            // Parse username from response
            Regex("\"username\"\\s*:\\s*\"([^\"]*)\"").find(raw)?.let {
                VpnPrefs.setLinkedUsername(it.groupValues[1])
            }
            // The pattern accepts any digits and dots, so "1.2.3" matches but fails toFloatOrNull
            // and stores 0.
            Regex("\"remaining_gb\"\\s*:\\s*([\\d.]+)").find(raw)?.let {
                VpnPrefs.setRemainingGb(it.groupValues[1].toFloatOrNull() ?: 0f)
            }
            Regex("\"total_gb\"\\s*:\\s*([\\d.]+)").find(raw)?.let {
                VpnPrefs.setTotalGb(it.groupValues[1].toFloatOrNull() ?: 0f)
            }
            Regex("\"expires_at\"\\s*:\\s*\"([^\"]*)\"").find(raw)?.let {
                VpnPrefs.setExpiresAt(it.groupValues[1])
            }
            Regex("\"owner_user_id\"\\s*:\\s*(\\d+)").find(raw)?.let {
                VpnPrefs.setOwnerUserId(it.groupValues[1].toLongOrNull() ?: 0L)
            }
            // Parse uuid from server into prefs
            Regex("\"uuid\"\\s*:\\s*\"([^\"]*)\"").find(raw)?.let {
                // An empty uuid is skipped, so the stored uuid is kept.
                if (it.groupValues[1].isNotEmpty())
                    VpnPrefs.setDeviceUuid(it.groupValues[1])
            }
        }
        // When not linked, nothing in VpnPrefs is changed, including isLinked.
        return linked
    }

    fun setDeviceBlocked(device: String, deviceId: Int, blocked: Boolean): Boolean {
        // Success means any JSON reply came back, whatever it contains.
        return postJson("/api/apk/device/block", JSONObject().apply {
            put("device",    device)
            put("device_id", deviceId)
            put("blocked",   blocked)
        }) != null
    }
}
