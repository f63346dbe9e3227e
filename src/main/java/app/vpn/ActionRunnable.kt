/*
 * Maps an integer action code to one operation on MainActivity, run when the Runnable executes.
 * The connection codes read the activity's tunnelUp, started, connectPending, fastSwitching and
 * checkingLink flags to choose between connect, disconnect, reconnect or nothing. Other codes show
 * toasts, open Telegram, start QR scanning or VK sign-in, build the log upload dialog or share the
 * installed APK. A failed VK or Google sign-in posts a new ActionRunnable with code 26 or 27 to
 * show its error toast.
 */
package app.vpn

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.vk.id.VKID
import com.soltanex.MainActivity

import java.io.File

class ActionRunnable(val activity: MainActivity, val action: Int) : Runnable {

    /**
     * Ignores text and passes the arguments on in the primary constructor's order, so action keeps
     * the value given.
     */
    constructor(action: Int, activity: MainActivity, text: String) : this(activity, action)

    /**
     * Ignores text and code and always sets action to 2, which run() treats as a no-op.
     */
    constructor(activity: MainActivity, text: String, code: Int?) : this(activity, 2)

    override fun run() {
        when (action) { 4 -> activity.moveTaskToBack(true)
            1 -> activity.closeActivity()
            // These actions have nothing to do
            2, 5, 6, 14 -> {}
            7 -> Toast.makeText(activity, "Ошибка авторизации", Toast.LENGTH_SHORT).show()
            // In headless mode the activity is closed instead of being sent to the background.
            15, 23, 17, 22, 12, 13 -> if (activity.headless) activity.closeActivity() else activity.moveTaskToBack(true)
            11 -> activity.checkLinkStatus()
            // Connects only when there is no tunnel, no started session and no pending connect, so
            // repeating code 9 during a connect does nothing.
            9 -> if (!activity.tunnelUp && !activity.started && !activity.connectPending) activity.connect()
            // Disconnects only if tunnelUp or started is set; otherwise code 16 does nothing.
            16 -> if (activity.tunnelUp || activity.started) activity.disconnect()
            // Toggles the connection. If tunnelUp or started is set it disconnects; otherwise
            // it connects unless a connect is already pending.
            8 -> {
                if (!activity.tunnelUp && !activity.started) {
                    if (!activity.connectPending) {
                        activity.connect()
                    }
                } else {
                    activity.disconnect()
                }
              }
            // Codes 0 and 3 reconnect only an active session, and only when no fast server switch
            // and no link check is running.
            0, 3 -> if ((activity.tunnelUp || activity.started) && !activity.fastSwitching && !activity.checkingLink) activity.reconnectOnNetworkChange()
            24 -> {
                Toast.makeText(activity,"Логи уже отправляются",Toast.LENGTH_SHORT).show()
            }
            18 -> {
                // The hardware id becomes the bot's start parameter; for hwid "abc" the parameter
                // is "apk_abc".
                val hwid     = activity.hwid
                val param    = "apk_$hwid"
                val tgSchemeUri = Uri.parse("tg://resolve?domain=ExampleLinker&start=$param")
                val tgWebUrl    = "https://t.me/ExampleLinker?start=$param"
                VpnLogger.instance.logInfo("Opening Telegram bot")
                val tgIntent = Intent(Intent.ACTION_VIEW, tgSchemeUri)
                val tgPkg: String? = runCatching {
                    activity.packageManager
                        .queryIntentActivities(tgIntent, 0)
                        .firstOrNull()
                        ?.activityInfo?.packageName
                }.getOrNull()
                // When a handler is found the intent is pinned to that package; success returns
                // from run() at once, and a failure is logged and falls through to the implicit
                // attempt.
                if (tgPkg != null) {
                    try {
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, tgSchemeUri).setPackage(tgPkg)
                        )
                        VpnLogger.instance.logInfo("Opened Telegram via tg:// ($tgPkg)")
                        return
                    } catch (e: Exception) {
                        VpnLogger.instance.logError("tg:// via $tgPkg failed: ${e.message}")
                    }
                }
                try {
                    activity.startActivity(tgIntent)
                    VpnLogger.instance.logInfo("Opened Telegram via tg:// (implicit)")
                } catch (e: Exception) {
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(tgWebUrl)))
                        VpnLogger.instance.logInfo("Opened deep link via default handler (no Telegram client found)")
                        Toast.makeText(activity,
                            "Telegram не найден. Ссылка открыта в браузере; " +
                            "если страница не грузится — привяжите по QR-коду.",
                            Toast.LENGTH_LONG).show()
                    } catch (e1: Exception) {
                        VpnLogger.instance.logError("Failed to open deep link: ${e1.message}")
                    }
                }
        }
            19 -> {
                // Without the camera permission it is requested before the scanner is shown.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    activity.cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                } else {
                    activity.showQrScanner()
                }
            }
            20 -> {
                runCatching {
                    // Only an exception thrown by the authorize call itself reaches onFailure,
                    // which logs it, posts code 26 for the VK error toast and calls closeHeadless.
                    VKID.instance.authorize(activity, activity.vkAuthResultHandler)
                }.onFailure { e ->
                    VpnLogger.instance.logError("VKID authorize error: ${e.message}")
                    activity.runOnUiThread(ActionRunnable(activity, 26))
                    activity.closeHeadless()
                }
            }
            21 -> {
                // No Google web client id is configured
                if ("".isBlank()) {
                    VpnLogger.instance.logException(
                        "Google auth unavailable: GOOGLE_WEB_CLIENT_ID missing", null
                    )
                    Toast.makeText(activity, "Вход через Google временно недоступен", Toast.LENGTH_LONG).show()
                } else {
                    runCatching {
                        val option = Bundle()
                        val nonce = Bundle()
                        option.putBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", true)
                        nonce.putBoolean("androidx.credentials.BUNDLE_KEY_IS_AUTO_SELECT_ALLOWED", true)
                        throw IllegalArgumentException("serverClientId should not be empty")
                    }.onFailure { e ->
                        VpnLogger.instance.logError("Google auth error: ${e.message}")
                        activity.runOnUiThread(ActionRunnable(activity, 27))

                    }
                }
            }
            25 -> {
                // An exception anywhere while building or showing the dialog is caught and
                // ignored, so no dialog appears.
                try {
                    activity.progressDialog?.dismiss()

                    // statusText and loadingBar are stored on the activity, not in locals, so they
                    // can be reached after the dialog is built; the text starts empty and the bar
                    // starts at 0 of 100.
                    activity.statusText = TextView(activity).apply {
                        textSize = 12f
                        typeface = Typeface.MONOSPACE
                        setPadding(40, 20, 40, 20)
                        text = ""
                    }

                    val scrollView = ScrollView(activity).apply {
                        addView(activity.statusText)
                    }

                    // Create progress bar for upload
                    activity.loadingBar = ProgressBar(
                        activity,
                        null,
                        android.R.attr.progressBarStyleHorizontal
                    ).apply {
                        max = 100
                        progress = 0
                        setPadding(40, 16, 40, 0)
                    }

                    // Layout with progress bar and scrollview
                    val layout = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(activity.loadingBar)
                        addView(scrollView)
                    }

                    // Retry calls sendLogsToBot again, while OK and the negative button only
                    // dismiss the dialog.
                    activity.progressDialog = AlertDialog.Builder(activity)
                        .setTitle("Отправка логов")
                        .setView(layout)
                        .setCancelable(true)
                        .setPositiveButton("OK") { _, _ -> }
                        .setNeutralButton("Повторить") { _, _ ->
                            activity.sendLogsToBot()
                        }
                        .setNegativeButton("Свернуть") { _, _ ->
                        }
                        .create()

                    activity.progressDialog?.show()


                    // AlertDialog creates its buttons in show(), so they are disabled only after
                    // it; before show() getButton returns null and the safe calls would skip them.
                    activity.progressDialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled =
                        false
                    activity.progressDialog?.getButton(AlertDialog.BUTTON_NEUTRAL)?.isEnabled =
                        false

                } catch (_: Exception) {
                }
            }
            10 -> { try {
                // Copies the installed APK from sourceDir to share/vpnr.apk under the external
                // files directory, overwriting any earlier copy; mkdirs creates the folder on
                // first use.
                val apkSource = File(activity.applicationInfo.sourceDir)
                val shareDir  = File(activity.getExternalFilesDir(null), "share")
                val apkCopy   = File(shareDir, "vpnr.apk")
                apkCopy.parentFile?.mkdirs()
                apkSource.copyTo(apkCopy, true)

                // The authority packageName + ".provider" must match a FileProvider declared for
                // the app, and the file must lie under a path it exposes, or getUriForFile throws
                // into the catch below.
                val uri = FileProvider.getUriForFile(
                    activity, "${activity.packageName}.provider", apkCopy
                )
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/vnd.android.package-archive"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                activity.startActivity(Intent.createChooser(shareIntent, "Отправить VPNR"))
            } catch (e: Exception) {
                // Any failure, such as a failed copy or an unmatched provider, is shown as a toast
                // with the exception message.
                Toast.makeText(activity, "Ошибка: ${e.message}", Toast.LENGTH_LONG).show()
            }
            }
            27    -> Toast.makeText(activity, "Ошибка Google авторизации", Toast.LENGTH_LONG).show()
            26    -> Toast.makeText(activity, "Ошибка VK авторизации",     Toast.LENGTH_LONG).show()
           // Codes that match no branch reach else and close the activity; code 99, for example,
           // does this.
           28 -> Toast.makeText(activity, "Ошибка привязки",            Toast.LENGTH_LONG).show()
            else  -> activity.closeActivity()
        }
    }
}
