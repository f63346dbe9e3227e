/*
 * Lays out one banner row, with the cashback percent and its terms in a column that takes the
 * spare width and the credited traffic amount on the right.
 */
package app.vpn.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun TrafficBannerCard(
    gigabytes: Float,
    percent: Float,
    endDate: String,
) {
    // Row: cashback column on the left, credited amount on the right
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Column with the cashback title and its terms
        Column(Modifier.weight(1f)) {
            // The percent is rounded to a whole number, so 12.6 shows as "Кэшбэк 13%".
            val cashbackText = "Кэшбэк " + "%.0f".format(percent) + "%"
            Text(cashbackText, color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(3.dp))
            // An empty endDate drops the "до" date prefix and leaves only the accrual note.
            val termsText = if (endDate.length > 0) "до " + endDate + " · начисляется за трафик" else "начисляется за трафик"
            Text(termsText, color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }

        // The amount keeps one decimal place, so 2.04 shows as "+2.0 ГБ", and the decimal
        // separator follows the default locale.
        val amountText = "+" + "%.1f".format(gigabytes) + " ГБ"
        Text(amountText, color = AppColors.accent, style = MaterialTheme.typography.titleLarge)
    }
}
