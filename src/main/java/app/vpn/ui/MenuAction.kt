/*
 * Maps a numeric action id, fixed at construction, to one side effect per invoke: starting the
 * main activity with a custom action string, logging a marker with a timestamp, opening a web
 * address, or opening battery-optimization settings. Several ids call the logger's flush before
 * the send-logs intent, and ids 1 and 2 also call ActivityHelper.finishAll after starting the
 * activity. Any id without its own branch, including negative ones, falls through to the battery
 * path.
 */
package app.vpn.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import app.vpn.VpnLogger
import app.vpn.VpnPrefs
import com.soltanex.MainActivity
import com.soltanex.neon.NeonActivity

/**
 * Handles button actions by id.
 *
 * Action IDs:
 *   0  → Send logs
 *   1  → Flush logs, send logs + finish
 *   2  → Auto-select server → reconnect
 *   3  → Call marker START
 *   4  → Call marker FREEZE
 *   5  → Call marker END
 *   6  → Flush logs, send logs
 *   7  → Open Telegram chat
 *   8  → Open site
 *   9  → Open support
 *   10 → Check for updates
 *   11 → Flush logs, send logs
 *   12 → Flush logs, send logs
 *   others → Battery optimization
 */
class MenuAction(
    private val context: Context,
    private val actionId: Int
) : ClickAction {

    override fun invoke() {
        // Ids 6, 11 and 12 run identical code; id 0 differs from them only by skipping the flush
        // and the no-animation flag.
        when (actionId) {
            0 -> {
                // Send logs
                context.startActivity(
                    Intent(context, MainActivity::class.java).apply {
                        // The explicit target class plus this action string is what the main
                        // activity receives to choose what to do.
                        action = "com.soltanex.NEON_SEND_LOGS"
                    }
                )
            }
            1 -> {
                // Send + finish
                VpnLogger.flush()
                // No NEW_TASK flag is added here, so on Android this call needs the context to be
                // an Activity; a non-Activity context makes startActivity throw.
                context.startActivity(
                    Intent(context, MainActivity::class.java).apply {
                        action = "com.soltanex.NEON_SEND_LOGS"
                        addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    }
                )
                // finishAll runs only after the intent has been handed to startActivity, so the
                // new launch is requested first.
                ActivityHelper.finishAll(null)
            }
            2 -> {
                // Auto-select server → reconnect
                VpnPrefs.setAutoSelectServer(true)
                // An empty uid clears any explicit server choice, so together with the auto-select
                // flag the reconnect starts without a fixed server.
                VpnPrefs.setSelectedServerUid("")
                context.startActivity(
                    Intent(context, MainActivity::class.java).apply {
                        action = "com.soltanex.NEON_RECONNECT"
                        addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    }
                )
                ActivityHelper.finishAll(null)
            }
            3 -> {
                // Marker START
                VpnLogger.logHev(
                    "[VPNR_CALL_MARKER] action=START mono_ms=${SystemClock.elapsedRealtime()}"
                )
                Toast.makeText(context, "Метка старта записана", Toast.LENGTH_SHORT).show()
            }
            4 -> {
                // Marker FREEZE
                VpnLogger.logHev(
                    "[VPNR_CALL_MARKER] action=FREEZE mono_ms=${SystemClock.elapsedRealtime()}"
                )
                Toast.makeText(context, "Метка фриза записана", Toast.LENGTH_SHORT).show()
            }
            5 -> {
                // Marker END
                VpnLogger.logHev(
                    "[VPNR_CALL_MARKER] action=END mono_ms=${SystemClock.elapsedRealtime()}"
                )
                Toast.makeText(context, "Метка конца записана", Toast.LENGTH_SHORT).show()
            }
            6 -> {
                // Flush logs, then send
                VpnLogger.flush()
                context.startActivity(
                    Intent(context, MainActivity::class.java).apply {
                        action = "com.soltanex.NEON_SEND_LOGS"
                        addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    }
                )
            }
            7 -> openUrl(context, "https://t.me/examplechat")
            8 -> openUrl(context, "https://site.example")
            9 -> openUrl(context, "https://t.me/examplesupport")
            10 -> {
                // Check for updates
                val wasShown = NeonActivity.demoShown
                // Only the launch is guarded: a failure is swallowed, and the toast below still
                // shows.
                runCatching {
                    context.startActivity(
                        Intent(context, MainActivity::class.java).apply {
                            action = "com.soltanex.NEON_CHECK_UPDATE"
                            // The boolean extra goes with the update-check action; NEW_TASK lets
                            // this launch work from a non-Activity context.
                            putExtra("check_force", true)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                        }
                    )
                }
                Toast.makeText(context, "Проверяю обновления…", Toast.LENGTH_SHORT).show()
            }
            11 -> {
                // Flush logs, then send
                VpnLogger.flush()
                context.startActivity(
                    Intent(context, MainActivity::class.java).apply {
                        action = "com.soltanex.NEON_SEND_LOGS"
                        addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    }
                )
            }
            12 -> {
                // Flush logs, then send
                VpnLogger.flush()
                context.startActivity(
                    Intent(context, MainActivity::class.java).apply {
                        action = "com.soltanex.NEON_SEND_LOGS"
                        addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    }
                )
            }
            else -> {
                // Battery optimization dialog, falling back to the settings list
                @Suppress("DEPRECATION")
                try {
                    // The first attempt asks for this package's own exemption through a package
                    // URI; if it throws, the general settings list opens instead, and if that also
                    // fails nothing happens.
                    context.startActivity(
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                            .setData(Uri.parse("package:${context.packageName}"))
                    )
                } catch (_: Throwable) {
                    try {
                        context.startActivity(
                            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        )
                    } catch (_: Throwable) {
                    }
                }
            }
        }
    }
}

/** Opens [url] in the app that handles it; nothing happens when none does. */
private fun openUrl(context: Context, url: String) {
    // runCatching swallows the exception thrown when no app handles the URL, and NEW_TASK allows
    // starting from a non-Activity context.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
