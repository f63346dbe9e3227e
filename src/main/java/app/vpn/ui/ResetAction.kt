/*
 * Maps an action number to a reset or toggle of one shared Compose state, so each numbered action
 * can be passed around as a plain no-argument callback; a few actions also clear stored prefs
 * first.
 */
package app.vpn.ui

import androidx.compose.runtime.MutableState
import app.vpn.VpnPrefs

internal class ResetAction(private val actionId: Int, private val state: MutableState<Any?>) : () -> Unit {
  override fun invoke() {
    when (actionId) {
      // Requires the state to hold a List, as action 16 does too; any other value makes the cast
      // throw.
      0 -> state.value = (state.value as List<*>).reversed()
      1 -> state.value = true
      2 -> state.value = true
      3 -> state.value = true
      4 -> state.value = true
      5 -> {
        // Clears the bind and the server choice before flagging the state, so the next read finds
        // auto-select off and empty server and device ids.
        VpnPrefs.clearBindPending()
        VpnPrefs.setAutoSelectServer(false)
        VpnPrefs.setSelectedServerUid("")
        VpnPrefs.setDeviceUuid("")
        state.value = true
      }
      6 -> state.value = false
      7 -> state.value = false
      8 -> state.value = null
      9 -> state.value = false
      10 -> state.value = false
      11 -> state.value = false
      12 -> state.value = false
      13 -> {
        // Writes the first-launch flag directly through the prefs editor; apply saves it
        // asynchronously.
        VpnPrefs.prefs.edit().putBoolean("is_first_launch", false).apply()
        state.value = false
      }
      14 -> {
        VpnPrefs.clearPendingUpdate()
        state.value = null
      }
      15 -> state.value = true
      16 -> state.value = (state.value as List<*>).reversed()
      17 -> state.value = null
      // Flips a Boolean state, as actions 19, 24 and 25 do; a null or non-Boolean value makes the
      // cast throw.
      18 -> state.value = !(state.value as Boolean)
      19 -> state.value = !(state.value as Boolean)
      20 -> state.value = null
      21 -> state.value = false
      22 -> state.value = false
      23 -> state.value = false
      24 -> state.value = !(state.value as Boolean)
      25 -> state.value = !(state.value as Boolean)
      26 -> state.value = false
      27 -> state.value = true
      else -> state.value = true
    }
  }
}
