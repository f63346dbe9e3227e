/*
 * Setter callback whose kind picks the cast and any side effect before writing the value into
 * state. Kind 3 also saves the string as split_tunnel_mode. Kind 2 ignores strings over 53
 * characters.
 */
package app.vpn.ui

import app.vpn.VpnPrefs

import androidx.compose.runtime.MutableState

class ValueSetter(
    private val state: MutableState<Any>,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                // A null value throws at !!, and a value of the wrong type throws at the cast.
                state.value = value!! as AppConfig
            }
            1 -> {
                state.value = value!! as String
            }
            2 -> {
                // A 53-character string is stored; a 54-character one is ignored.
                if ((value as String).length <= 53)
                    state.value = value
            }
            3 -> {
                state.value = value!! as String
                // State is updated before the preference is written.
                VpnPrefs.prefs.edit().putString("split_tunnel_mode", value as String).apply()
            }
            4 -> {
                state.value = value!! as String
            }
            else -> {
                state.value = value!! as Boolean
            }
        }
    }
}
