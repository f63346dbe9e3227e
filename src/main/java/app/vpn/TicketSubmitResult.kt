/*
 * Tells the user with a toast whether a support ticket was sent and records the attempt in the
 * log-send history. On failure it also saves the ticket and its log flag as pending.
 */
package app.vpn

import android.widget.Toast
import com.soltanex.MainActivity

internal fun showTicketResult(
    success: Boolean,
    activity: MainActivity,
    includeLogs: Boolean,
    detail: String,
    errorText: String,
) {
    // The tag marks whether logs were attached, so includeLogs true records "ticket+logs" and
    // false records "ticket".
    val tags = if (includeLogs) "ticket+logs" else "ticket"
    if (success) {
        Toast.makeText(activity, "Обращение отправлено!", Toast.LENGTH_LONG).show()
        MainActivity.addLogSendRecord("ticket", "support-ticket OK", tags, true)
    } else {
        Toast.makeText(activity, "Ошибка отправки. Сохранено.", Toast.LENGTH_SHORT).show()
        MainActivity.savePendingTicket(activity, detail, includeLogs)
        MainActivity.addLogSendRecord("ticket", errorText, tags, false)
    }
}
