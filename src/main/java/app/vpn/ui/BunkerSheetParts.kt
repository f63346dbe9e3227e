package app.vpn.ui

import android.content.Context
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

/** Bunker platforms as (id, title, description); the id is stored under bunker_platform. */
val bunkerPlatforms = listOf(
    Triple("vk", "VK Звонки", "канал через серверы видеозвонков VK"),
)

/** Button content of the bind-waiting card. */
object ConfirmCardLambdas {
    val buttonContent: @Composable RowScope.() -> Unit = {
        Text("Я подтвердил — проверить", color = AppColors.textPrimary)
    }
}

/** Button content of the bunker sheet: the accent gradient over the whole button. */
object BunkerSheetLambdas {
    val connectButtonContent: @Composable RowScope.() -> Unit = {
        Box(
            Modifier.fillMaxSize().background(Brush.linearGradient(AppColors.accentGradient), AppShapes.button),
            contentAlignment = Alignment.Center,
        ) {
            Text("Подключить", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/** A click handler that runs [callback]; kind 4 is the bunker sheet's connect button. */
class ContextCallbackAction(
    private val context: Context,
    private val callback: ClickAction,
    private val kind: Int,
) : ClickAction {
    override fun invoke() {
        callback()
    }
}
