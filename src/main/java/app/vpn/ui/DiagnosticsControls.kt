/*
 * Compose building blocks for the about sheet: a full-width button, a radio list, a link row and a
 * click handler that changes a diagnostic setting. The composables keep no state; selection and
 * taps go back to the caller through value and action. StateAction writes both the shown
 * MutableState and the stored preference, so the sheet updates at once while the tunnel picks up
 * the change on the next reconnect.
 */
package app.vpn.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.vpn.TunnelProfiles
import app.vpn.VpnPrefs

/** A full-width outlined button of the about sheet. */
@Composable
fun AboutSheetButton(label: String, action: ClickAction) {
    // The 3dp vertical padding spaces out stacked buttons.
    OutlinedButton(onClick = action, modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp)) {
        Text(label, color = AppColors.textPrimary)
    }
}

/** A labelled radio list: each pair is (key, text); the row whose key equals [value] is selected. */
@Composable
fun OptionSelector(label: String, profiles: List<Pair<String, String>>, value: String, action: (String) -> Any?) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(label, color = AppColors.textSecondary, style = MaterialTheme.typography.labelMedium)
        // Selection is compared by key, so pairs that share a key are selected together. An empty
        // list draws only the label.
        for ((key, text) in profiles) {
            // The row and its radio button both call action with the key, so tapping the text or
            // the circle selects alike. The action's return value is ignored.
            Row(
                Modifier.fillMaxWidth().clickable { action(key) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = key == value,
                    onClick = { action(key) },
                    colors = RadioButtonDefaults.colors(selectedColor = AppColors.accent, unselectedColor = AppColors.textMuted),
                )
                Text(text, color = AppColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** A tappable link row: icon, title and the address it opens. */
@Composable
fun LinkRow(icon: String, title: String, value: String, action: ClickAction) {
    // Modifier order matters here: the outer padding sits outside the border, the clickable covers
    // the bordered box, and the 14dp padding is inside it.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .border(1.dp, AppColors.border, AppShapes.button)
            .clickable(onClick = action)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, color = AppColors.accent, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.width(12.dp))
        // The weight lets the title take the leftover width, which pushes the value to the row
        // end.
        Text(title, modifier = Modifier.weight(1f), color = AppColors.textPrimary, style = MaterialTheme.typography.titleSmall)
        Text(value, color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Button action of the about sheet. Kind 1 moves the Hysteria congestion control on to the next
 * mode (BBR standard → Reno → BBR conservative → BBR standard); kind 2 puts the HEV profile back to
 * the base one. Both apply after reconnecting.
 */
class StateAction(
    private val context: Context,
    private val state: MutableState<String>,
    private val kind: Int,
) : ClickAction {
    override fun invoke() {
        // Any kind other than 1 takes the reset branch, not only 2.
        val message = if (kind == 1) {
            // An unknown or empty stored mode falls to the else branch and becomes "bbr-standard";
            // "bbr-conservative" also wraps back to "bbr-standard".
            val next = when (state.value) {
                "bbr-standard" -> "reno"
                "reno" -> "bbr-conservative"
                else -> "bbr-standard"
            }
            state.value = next
            // The state is set before the asynchronous apply, so the sheet shows the new mode
            // immediately.
            VpnPrefs.prefs.edit().putString("hysteria_congestion_mode", next).apply()
            "Hysteria CC $next: после переподключения"
        } else {
            // first() needs PROFILES to hold at least one entry, and the first one is treated as
            // the base.
            val base = TunnelProfiles.PROFILES.first()
            state.value = base.id
            VpnPrefs.setHevDiagnosticProfile(base.id)
            "HEV ${base.title}: после переподключения"
        }
        // The toast names the new value and says it takes effect after reconnecting.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
