package app.vpn

import android.content.SharedPreferences

/**
 * Persists the accepted config as the encrypted blob that [ConfigRepository] reads back.
 */
class ConfigStore(private val prefs: SharedPreferences) {
    /** Writes the blob of [accepted] with a synchronous commit; false when the write fails. */
    fun commitFreshConfig(encrypted: String, accepted: AcceptedConfig): Boolean =
        prefs.edit().putString("encrypted_config_cache", encrypted).commit()
}
