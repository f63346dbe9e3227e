/*
 * Draws the label of a payment button as a centred box that fills its row slot, painted with the
 * accent gradient in the button shape.
 */
package app.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush

@Composable
internal fun RowScope.PayButton(creatingPayment: Boolean, tariff: Tariff?) {
  Box(
    modifier = Modifier.fillMaxSize().background(Brush.linearGradient(AppColors.accentGradient), AppShapes.button),
    contentAlignment = Alignment.Center,
  ) {
    // While a payment is being created the label shows a progress message; otherwise it shows the
    // tariff price, or 0 when no tariff is given.
    Text(
      if (creatingPayment) "Создаём платёж…" else "Оформить за ${tariff?.price ?: 0}₽",
      color = AppColors.textPrimary,
      style = MaterialTheme.typography.titleLarge,
    )
  }
}
