package app.vpn

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.soltanex.MainActivity
import com.soltanex.MyVpnService

/**
 * VPNR native notifications. Every notification carries the app identity
 * (name + icon) via MessagingStyle.
 */
object NotificationHelper {

    /** Cancels the pending TURN stop callback. */
    fun clearTurnStop(context: Context) {
        // The runnable is removed from the handler before the reference is dropped. Nulling it
        // first would lose the handle and leave the callback queued.
        MyVpnService.turnStopRunnable?.let { MyVpnService.turnStopHandler.removeCallbacks(it) }
        MyVpnService.turnStopRunnable = null
    }

    /** Dismisses the alert notification. */
    fun cancelAlertNotification(context: Context) {
        try {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            // showAlert posts each alert under the next alertNotifId; the latest one is cancelled.
            nm.cancel(MyVpnService.alertNotifId)
        } catch (_: Exception) {}
    }

    /**
     * Shows a native Android notification: the app name "VPNR" + icon as sender.
     *
     * @context application context.
     * @message notification text (body).
     */
    fun showAlert(context: Context, message: String) {
        val notifManager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists changes nothing but its name and description, so
        // doing it on every alert is harmless.
        val channel = NotificationChannel(
            "VPNR_ALERTS",
            "VPNR",
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.enableVibration(true)
        notifManager.createNotificationChannel(channel)

        val manifestTapIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every alert share one PendingIntent.
        // FLAG_IMMUTABLE is needed for PendingIntents on API 31+.
        val tapPending = PendingIntent.getActivity(
            context, 0, manifestTapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Unique notification id per push so parallel alerts never overwrite
        // each other.
        MyVpnService.alertNotifId++
        val style = Notification.MessagingStyle("VPNR")
            .addMessage(message, System.currentTimeMillis(), "VPNR")
        val notification = Notification.Builder(context, "VPNR_ALERTS")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setStyle(style)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(tapPending)
            .build()
        // On Android 13+ nothing is posted without the POST_NOTIFICATIONS grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The id was already incremented above, so a skipped post still uses up an id.
            if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return
        }
        notifManager.notify(MyVpnService.alertNotifId, notification)
    }
}
