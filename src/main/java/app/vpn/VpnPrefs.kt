/*
 * Keeps the app's single SharedPreferences file and exposes typed getters and setters over its
 * keys. initialize must run before any getter or setter, because prefs is lateinit and reading it
 * earlier throws. Each getter reads the stored value on every call and falls back to a default.
 * Each setter opens its own editor and calls apply, so the new value is visible to the getters at
 * once but reaches disk asynchronously. initialize also runs a first-run migration that a marker
 * key limits to a single application.
 */
package app.vpn

import android.content.Context
import android.content.SharedPreferences

object VpnPrefs {
    /**
     * Returns the object itself, so instance and VpnPrefs share the same state.
     */
    val instance: VpnPrefs get() = this
    /**
     * Assigned only in initialize; any access before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var prefs: SharedPreferences

    /**
     * Runs once, the first time the object is touched, which is before initialize's body can
     * execute.
     */
    init {
        // Option labels for the XHTTP mode and padding size pickers; the maps are built but not kept.
        mapOf(
            "packet-up" to "packet-up (CDN, рекомендуется)",
            "auto" to "auto (авто выбор)",
            "stream-one" to "stream-one (низкий пинг)",
            "stream-up" to "stream-up (gRPC)",
        )
        mapOf(
            "50-200" to "Малый (50-200) - низкий пинг",
            "100-1000" to "Средний (100-1000) - баланс",
            "500-2000" to "Большой (500-2000) - маскировка",
        )
    }

    /**
     * Opens the private vpnr_prefs file. A repeated call reopens it and reruns the migration
     * check, which does nothing once the marker key is true.
     */
    fun initialize(context: Context) {
        prefs = context.getSharedPreferences("vpnr_prefs", Context.MODE_PRIVATE)
        // One-time migration: switch always-whitelist mode on and mark the network mode question as asked.
        if (!prefs.getBoolean("always_whitelist_defaulted_dialog_removed", false)) {
            // All three keys go through one editor, so the marker is applied together with the two
            // flags it guards.
            prefs.edit()
                .putBoolean("always_whitelist_mode", true)
                .putBoolean("network_mode_asked", true)
                .putBoolean("always_whitelist_defaulted_dialog_removed", true)
                .apply()
        }
    }

    /**
     * The elvis fallbacks on these string getters only cover getString's nullable return type; a
     * missing key already yields the default passed in.
     */
    val deviceUuid: String get() = prefs.getString("device_uuid", "") ?: ""
    val selectedServerUid: String get() = prefs.getString("selected_server_uid", "") ?: ""
    val xhttpDomain: String get() = prefs.getString("xhttp_domain", "") ?: ""
    val sfuRoomId: String get() = prefs.getString("sfu_room_id", "") ?: ""
    /**
     * Unlike the other string getters, this one falls back to a fixed host:port value, both when
     * the key is missing and when getString yields null.
     */
    val bunkerPeerAddr: String get() = prefs.getString("bunker_peer_addr", "203.0.113.10:56000") ?: "203.0.113.10:56000"
    val remainingGb: Float get() = prefs.getFloat("remaining_gb", 0f)
    val totalUpload: Long get() = prefs.getLong("total_upload", 0L)
    val totalDownload: Long get() = prefs.getLong("total_download", 0L)
    val allServersJson: String get() = prefs.getString("all_servers_json", "") ?: ""
    val vpnServersJson: String get() = prefs.getString("vpn_servers_json", "") ?: ""
    /**
     * Defaults to true, so auto selection stays on until false is stored with setAutoSelectServer.
     */
    val isAutoSelectServer: Boolean get() = prefs.getBoolean("auto_select_server", true)
    val splitTunnelMode: String get() = prefs.getString("split_tunnel_mode", "off") ?: "off"
    val splitTunnelApps: Set<String> get() = prefs.getStringSet("split_tunnel_apps", emptySet()) ?: emptySet()
    val expiresAt: String get() = prefs.getString("expires_at", "") ?: ""
    val isLinked: Boolean get() = prefs.getBoolean("is_linked", false)
    val isFriendDevice: Boolean get() = prefs.getBoolean("is_friend_device", false)
    val isVpnUserWantsOn: Boolean get() = prefs.getBoolean("vpn_user_wants_on", true)
    /**
     * Defaults to true, the same value the migration in initialize writes.
     */
    val isAlwaysWhitelistMode: Boolean get() = prefs.getBoolean("always_whitelist_mode", true)
    /**
     * A missing key gives a preset call link, but a null from getString gives an empty string.
     */
    val bunkerVkLink: String get() = prefs.getString("bunker_vk_link", "https://vk.com/call/join/CALL_JOIN_ID_PLACEHOLDER") ?: ""
    val bunkerVkToken: String get() = prefs.getString("bunker_vk_token", "") ?: ""
    val bunkerPlatform: String get() = prefs.getString("bunker_platform", "vk") ?: "vk"
    /**
     * Defaults to 10 streams when nothing is stored.
     */
    val bunkerStreams: Int get() = prefs.getInt("bunker_streams", 10)
    /**
     * Only bbr-conservative and reno pass through. Any other stored value, a missing key or an
     * unknown name such as "cubic", maps to bbr-standard.
     */
    val hysteriaCongestionMode: String get() = when (val value = prefs.getString("hysteria_congestion_mode", "bbr-standard")) {
        "bbr-conservative" -> "bbr-conservative"
        "reno" -> "reno"
        else -> "bbr-standard"
    }

    /**
     * Each setter applies its own editor, so several setter calls are separate writes and not one
     * batch.
     */
    fun setDeviceUuid(value: String) { prefs.edit().putString("device_uuid", value).apply() }
    fun setRemainingGb(value: Float) { prefs.edit().putFloat("remaining_gb", value).apply() }
    fun setTotalGb(value: Float) { prefs.edit().putFloat("total_gb", value).apply() }
    fun setExpiresAt(value: String) { prefs.edit().putString("expires_at", value).apply() }
    fun setLinked(value: Boolean) { prefs.edit().putBoolean("is_linked", value).apply() }
    fun setLinkedUsername(value: String) { prefs.edit().putString("linked_username", value).apply() }
    fun setVpnUserWantsOn(value: Boolean) { prefs.edit().putBoolean("vpn_user_wants_on", value).apply() }
    fun setActiveServerName(value: String) { prefs.edit().putString("active_server_name", value).apply() }
    fun setActiveTransportDebug(value: String) { prefs.edit().putString("active_transport_debug", value).apply() }
    /**
     * Passing null stores nothing, because putString with a null value removes the key.
     */
    fun setLastCascadeStep(value: String?) { prefs.edit().putString("last_cascade_step", value).apply() }
    fun setLastCascadeStepAt(value: Long) { prefs.edit().putLong("last_cascade_step_at", value).apply() }
    fun setHevDiagnosticProfile(value: String) {
        // Stores the name resolved by TunnelProfiles, not the raw argument.
        prefs.edit().putString("hev_diagnostic_profile", TunnelProfiles.resolveProfileName(value)).apply()
    }
    fun setOwnerUserId(value: Long) { prefs.edit().putLong("owner_user_id", value).apply() }
    fun setSelectedServerUid(value: String) { prefs.edit().putString("selected_server_uid", value).apply() }
    fun setPendingFriendToken(value: String) { prefs.edit().putString("pending_friend_token", value).apply() }
    fun setAutoSelectServer(value: Boolean) { prefs.edit().putBoolean("auto_select_server", value).apply() }
    fun setCachedRoute(value: String) { prefs.edit().putString("cached_route", value).apply() }
    fun setCachedRouteTime(value: Long) { prefs.edit().putLong("cached_route_time", value).apply() }
    fun saveLastWorkingServerHost(value: String) { prefs.edit().putString("last_working_server_host", value).apply() }
    fun saveLastAutoSelectDate(value: String) { prefs.edit().putString("last_autoselect_date", value).apply() }

    /**
     * Removes all four pending-update keys in one editor, so they are applied together.
     */
    fun clearPendingUpdate() {
        prefs.edit()
            .remove("pending_update_version")
            .remove("pending_update_changelog")
            .remove("pending_update_apk_path")
            .remove("pending_update_forced")
            .apply()
    }

    /**
     * bind_pending is set to false rather than removed, while the method and start-time keys are
     * deleted.
     */
    fun clearBindPending() {
        prefs.edit()
            .putBoolean("bind_pending", false)
            .remove("bind_pending_method")
            .remove("bind_pending_started_at")
            .apply()
    }
}
