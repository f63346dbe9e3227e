/*
 * Serves several settings callbacks from one class; the action number picks the branch, and every
 * branch writes a shared string state. Action 0 is a disposable-effect body. It keeps the state
 * equal to a prefs snapshot while account keys change, and removes its listener on dispose. Action
 * 1, action 2 and any other number take the chosen value as a string. They store it, persist it
 * and show a toast saying it applies after reconnecting.
 */
package app.vpn.ui

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import app.vpn.SubmarineTuningDefaults
import app.vpn.VpnPrefs
import app.vpn.TunnelProfiles
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class SettingsActions(
  private val actionId: Int,
  private val context: Context,
  private val state: MutableState<String>,
) : (Any?) -> Any? {
  override fun invoke(action: Any?): Any? {
    when (actionId) {
      0 -> {
      // The argument must be the DisposableEffectScope the effect runs in; the onDispose result
      // returned from it is what the effect needs.
      val scope = action as DisposableEffectScope
      val preferences = context.getSharedPreferences("vpnr_prefs", Context.MODE_PRIVATE)
      val keys =
        setOf(
          "is_linked",
          "device_uuid",
          "linked_username",
          "remaining_gb",
          "total_gb",
          "expires_at",
          "is_friend_device",
          "owner_user_id",
          "vk_account_user_id",
          "vk_account_name",
          "google_account_user_id",
          "google_account_name",
        )
      // Changes to keys outside this set, such as the tuning values, leave the state alone.
      val listener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
          if (key in keys) state.value = prefsSnapshot()
        }
      preferences.registerOnSharedPreferenceChangeListener(listener)
      return scope.onDispose { preferences.unregisterOnSharedPreferenceChangeListener(listener) }
      }
      1 -> {
      val profile = action as String
      state.value = profile
      VpnPrefs.setHevDiagnosticProfile(profile)
      Toast.makeText(
        context,
        "HEV ${TunnelProfiles.findProfile(profile).title}: после переподключения",
        Toast.LENGTH_SHORT,
      )
        .show()
      return Unit
      }
      2 -> {
      val interval = action as String
      state.value = interval
      VpnPrefs.prefs.edit()
        .putInt("submarine_post_interval_ms", SubmarineTuningDefaults.sanitizePostInterval(interval.toInt())).apply()
      Toast.makeText(
        context,
        "Submarine pace $interval ms: после переподключения",
        Toast.LENGTH_SHORT,
      )
        .show()
      return Unit
      }
      else -> {
      // Any action number other than 0, 1 and 2 lands here and sets the XUDP concurrency the same
      // way action 2 sets the post interval.
      val concurrency = action as String
      state.value = concurrency
      VpnPrefs.prefs.edit()
        .putInt("submarine_xudp_concurrency", SubmarineTuningDefaults.sanitizeXudpConcurrency(concurrency.toInt())).apply()
      Toast.makeText(
        context,
        "Submarine XUDP $concurrency: после переподключения",
        Toast.LENGTH_SHORT,
      )
        .show()
      return Unit
      }
    }
  }
}

/** The stored prefs as one string, so SettingsActions 0 can tell the sheet that an account key changed. */
fun prefsSnapshot(): String = VpnPrefs.prefs.all.toSortedMap().toString()
