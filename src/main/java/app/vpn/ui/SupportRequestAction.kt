package app.vpn.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.soltanex.MainActivity

/** Slot contents of the support form. */
object ScreenSlots {
    val messagePlaceholder: @Composable () -> Unit = {
        Text("Опиши проблему: что делал, что случилось", color = AppColors.textMuted)
    }

    val sendButtonContent: @Composable RowScope.() -> Unit = {
        Text("Отправить", color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
    }
}

/**
 * Send button of the support form. A blank message opens the support chat in Telegram instead;
 * otherwise MainActivity sends the ticket (sendSupportTicket), with the logs when the switch is on,
 * and reports or queues it. The message is cleared once it is handed over.
 */
class SupportRequestAction(
    private val context: Context,
    private val openTelegram: () -> Unit,
    private val message: MutableState<*>,
    private val withLogs: MutableState<Boolean>,
) : ClickAction {
    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        val text = (message.value as String).trim()
        if (text.isEmpty()) {
            openTelegram()
            return
        }
        context.startActivity(
            Intent(context, MainActivity::class.java).apply {
                action = "com.soltanex.NEON_SUPPORT_TICKET"
                putExtra("ticket_message", text)
                putExtra("ticket_with_logs", withLogs.value)
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
        )
        (message as MutableState<String>).value = ""
    }
}
