/*
 * Returns the item lambda for a lazy list of apps. Each row shows an icon, a label, a package name
 * and a checkbox. The checkbox is checked when the package is in a shared selection set. Clicking
 * the row and changing the checkbox both swap in a new set, which makes readers of the state
 * recompose. Membership is read once per composition into isEnabled, so both toggles act on that
 * captured value.
 */
package app.vpn.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

fun AppPickerRow(
    items: List<PickApp>,
    selection: MutableState<Any?>
): @Composable LazyItemScope.(Int) -> Unit = { appIdx ->
    val app = items[appIdx]
    val isEnabled = (selection.value as Set<*>).contains(app.pkg)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The row click and the checkbox run the same toggle keyed on pkg, so
                // items that share a package share one state.
                val current = selection.value as Set<String>
                // Example: {"a.b"} with pkg "a.b" becomes the empty set. Assigning a new set, not
                // mutating it, is what notifies observers.
                selection.value = if (isEnabled) current - app.pkg else current + app.pkg
            }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        val iconRef = app.icon
        if (iconRef != null) {
            Image(
                bitmap = iconRef,
                contentDescription = null,
                modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp))
            )
        } else {
            // An empty 36dp box replaces a missing icon, so labels line up across rows.
            Spacer(Modifier.size(36.dp))
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives the text column the leftover width and pushes the checkbox to the end.
        Column(Modifier.weight(1f)) {
            Text(
                app.label,
                color = AppColors.textPrimary,
                maxLines = 1,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                app.pkg,
                color = AppColors.textSecondary,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall
            )
        }
        Checkbox(
            checked = isEnabled,
            onCheckedChange = {
                val current = selection.value as Set<String>
                selection.value = if (isEnabled) current - app.pkg else current + app.pkg
            },
            colors = CheckboxDefaults.colors(
                checkedColor = AppColors.accent,
                uncheckedColor = AppColors.textSecondary
            )
        )
    }
}
