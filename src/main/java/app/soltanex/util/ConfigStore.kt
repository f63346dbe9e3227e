package app.soltanex.util

import android.content.SharedPreferences

/** Single pref writes; apply, so the disk write happens in the background. */
object ConfigStore {
    fun putString(prefs: SharedPreferences, key: String, value: String) = prefs.edit().putString(key, value).apply()
}
