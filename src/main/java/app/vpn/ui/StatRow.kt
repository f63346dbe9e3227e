/*
 * Shows a large title in the given color over a smaller muted value, 2 dp apart. It emits the two
 * texts straight into the caller's layout, so they stack only if the caller places them in a
 * column.
 */
package app.vpn.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun StatRow(title: String, color: Color, value: String) {
    val typo = MaterialTheme.typography
    Text(title, color = color, style = typo.displayMedium)
    Spacer(Modifier.height(2.dp))
    Text(value, color = AppColors.textMuted, style = typo.bodyMedium)
}
