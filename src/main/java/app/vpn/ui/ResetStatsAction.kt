/*
 * Click action chosen by kind. Kind 0 zeroes the stored download and upload totals and increments
 * a counter in state. Any other kind sets state to true.
 */
package app.vpn.ui

import app.vpn.VpnPrefs

import androidx.compose.runtime.MutableState

class ResetStatsAction(
    private val state: MutableState<Any>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                VpnPrefs.prefs.edit().putLong("total_download", 0).apply()
                VpnPrefs.prefs.edit().putLong("total_upload", 0).apply()
                // Needs state to hold a Number, for example 4 becomes 5; any other value throws.
                state.value = (state.value as Number).toInt() + 1
            }
            else -> {
                state.value = true
            }
        }
    }
}
