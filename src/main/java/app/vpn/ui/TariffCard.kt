/*
 * Lays out one tariff row: a tinted square with the title on the left, then a column with a price
 * badge beside the subtitle and a footnote below. The accent colour drives both the square's tint
 * and the badge fill.
 */
package app.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun TariffCard(
  accentColor: Color,
  title: String,
  footnote: String,
  subtitle: String,
  price: Int,
) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    // A fixed 38 dp square with 10 dp corners; the accent at 18% alpha gives a faint tint behind
    // the title.
    Box(
      modifier = Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(accentColor.copy(alpha = 0.18f)),
      contentAlignment = Alignment.Center,
    ) {
      Text(title, style = MaterialTheme.typography.titleMedium)
    }
    Spacer(modifier = Modifier.width(12.dp))
    // Weight 1 gives the text column all the width left after the 38 dp square and the 12 dp gap.
    Column(modifier = Modifier.weight(1f)) {
      Row(verticalAlignment = Alignment.Bottom) {
        // The price is drawn in small label text on an 18 dp accent circle, using the text colour
        // meant for accent backgrounds.
        Box(
          modifier = Modifier.size(18.dp).clip(CircleShape).background(accentColor),
          contentAlignment = Alignment.Center,
        ) {
          Text(price.toString(), color = AppColors.textOnAccent, style = MaterialTheme.typography.labelSmall)
        }
        Spacer(modifier = Modifier.width(8.dp))
        Text(subtitle, color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
      }
      Spacer(modifier = Modifier.height(4.dp))
      Text(footnote, color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
  }
}
