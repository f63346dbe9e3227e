package app.vpn

import android.os.Build
import app.vpn.ui.LogUploadState
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Builds the diagnostics report, uploads it to /api/apk/logs and publishes the
 * result to the UI state. A failed upload is kept as the pending log body.
 */
class LogUploader(
    private val activity: MainActivity,
) {
    suspend fun run() {
        try {
            // Starts from cleared UI state so flags from a previous send don't show.
            LogUploadState.clear()
            val diagnostics = activity.buildDiagnosticsReport(ProgressCallback(activity))
            val rawBytes = diagnostics.toByteArray(Charsets.UTF_8)
            val rawLogsBytes = rawBytes.size
            // boundLogPayload may shorten the report. rawLogsBytes keeps the full size for the
            // comparison below.
            val rawLogs = TunnelConfigs.boundLogPayload(diagnostics)
            val payload = rawLogs.toByteArray(Charsets.UTF_8)

            // Informational lines before the send.
            activity.runOnUiThread(LogUploadStepRunnable(activity, 4))
            // Integer division shows whole KB, so 1500 bytes reads "1KB".
            activity.showStatus("Собрано: ${payload.size / 1024}KB")
            if (rawLogsBytes != payload.size) {
                activity.showStatus("Для GSM отобраны свежие XUDP/HEV-маркеры: ${rawLogsBytes / 1024}KB → ${payload.size / 1024}KB")
            }
            activity.showStatus("VPN: ${if (MyVpnService.isRunning) "да" else "нет"}, API ${Build.VERSION.SDK_INT}")
            activity.showStatus("---")
            VpnLogger.instance.logInfo("sendLogsOnly: rawBytes=$rawLogsBytes uploadBytes=${payload.size}, VPN=${MyVpnService.isRunning}")

            // A BooleanRef because the same holder is handed to DialogButtonUpdater, which reads
            // element.
            val anySuccess = Ref.BooleanRef()
            var lastError = ""

            activity.showStatus("Отправка (СЕЛ → ВПНР → САБ, в обход TUN)...")
            LogUploadState.status.value = "Отправка…"
            // first is the success flag; second names the route that carried the upload.
            val resp = activity.postViaRelay("/api/apk/logs", payload)
            if (resp.first) {
                anySuccess.element = true
                activity.showStatus("  ✓ ${resp.second} OK!")
                VpnLogger.instance.logInfo("sendLogsOnly: OK via ${resp.second}")
                MainActivity.addLogSendRecord(resp.second, resp.second, "logs", true)
            } else {
                lastError = "all routes failed"
                activity.showStatus("  ✗ все маршруты не удались")
                VpnLogger.instance.logWarning("sendLogsOnly: all routes failed")
            }

            // Publish the result to the UI state.
            val success = anySuccess.element
            LogUploadState.isSending.value = false
            LogUploadState.isDone.value = true
            LogUploadState.isSuccess.value = success
            LogUploadState.status.value =
                if (success) "Логи отправлены ✅" else "Не удалось отправить ❌"

            if (!anySuccess.element) {
                VpnLogger.instance.logWarning("sendLogsOnly: FAILED all routes")
                MainActivity.addLogSendRecord("none", lastError, "logs", false)

                // Keep the payload as the pending log body.
                try {
                    // The bounded payload is saved, not the full report. On success an empty
                    // string is written rather than the key being removed.
                    VpnPrefs.prefs.edit()
                        .putString("pending_log_body", rawLogs)
                        .apply()
                } catch (_: Exception) {}
            } else {
                // Success — clear the pending log body.
                try {
                    VpnPrefs.prefs.edit()
                        .putString("pending_log_body", "")
                        .apply()
                } catch (_: Exception) {}
            }

            // Line before close
            activity.showStatus(if (anySuccess.element) "\n✅ Логи отправлены!" else "\n❌ Не удалось. Сохранено.")

            // Update the dialog buttons on the main dispatcher.
            withContext(Dispatchers.Main) {
                DialogButtonUpdater(activity, anySuccess).run()
            }
        } finally {
            // Runs on success, exception or cancellation, so logUploadInFlight never stays set after
            // this method exits.
            MainActivity.logUploadInFlight.set(false)
        }
    }
}
