package app.vpn.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** The one app theme: colours the sheets, the background drawing and VpnTheme read. */
object AppColors {
    val Background = Color(0xFF0D1B2A)
    val Foreground = Color(0xFFF2F5FA)
    val Primary = Color(0xFF7C5CFF)
    val Secondary = Color(0xFF22D3EE)
    val Tertiary = Color(0xFFF472B6)

    val textPrimary = Color(0xFFF2F5FA)
    val textSecondary = Color(0xFFAEB8C8)
    val textMuted = Color(0xFF728099)
    val textOnAccent = Color(0xFF0D1B2A)
    val accent = Color(0xFF7C5CFF)
    val surface = Color(0xFF16263A)
    val selectedBackground = Color(0xFF24305A)
    val border = Color(0xFF2C3B52)
    val Track = Color(0xFF2C3B52)
    val accentGradient = listOf(Color(0xFF7C5CFF), Color(0xFF22D3EE))
}

/** Spacing shared by the sheets. */
object AppDimens {
    val horizontalPadding = 20.dp
    val screenPadding = 20.dp
}

/** Shapes shared by the sheets. */
object AppShapes {
    val button = RoundedCornerShape(16.dp)
}
