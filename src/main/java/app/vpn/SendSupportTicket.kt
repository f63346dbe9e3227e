package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sends a support ticket with the message and device info to the API.
 * Logs are attached when [includeLogs] is set.
 */
suspend fun MainActivity.sendSupportTicket(message: String, includeLogs: Boolean) {
    try {
        val body = JSONObject().apply {
            put("message", message)
            put("device_info", getStatusReport())
            if (includeLogs) {
                val diagnostics = buildDiagnosticsReport(null)
                put("logs", diagnostics)
            }
        }.toString().toByteArray(Charsets.UTF_8)

        // Integer division, so a body under 1024 bytes logs as 0KB.
        VpnLogger.instance.logInfo("sendSupportTicket: ${body.size / 1024}KB, withLogs=$includeLogs")

        var sendSuccess = false
        var resultMessage = ""
        val success = postViaRelay("/api/apk/support-ticket", body)
        if (success.first) {
            sendSuccess = true
            VpnLogger.instance.logInfo("sendSupportTicket: OK via ${success.second}")
        } else {
            resultMessage = "all routes failed"
            VpnLogger.instance.logDebug("sendSupportTicket: all routes failed")
        }

        // The result is shown on the main thread. A failure without an exception is shown as a
        // failed send; the ticket is kept for a later resend.
        withContext(Dispatchers.Main) {
            showTicketResult(sendSuccess, this@sendSupportTicket, includeLogs, message, resultMessage)
        }
    } catch (e: Exception) {
        VpnLogger.instance.logError("sendSupportTicket failed: ${e.message}")
        // Any exception, even one thrown while building the body, queues the ticket for later
        // instead of showing a failure.
        savePendingTicket(message, includeLogs)
        addLogSendRecord("ticket", e.javaClass.simpleName, if (includeLogs) "ticket+logs" else "ticket", false)
        withContext(Dispatchers.Main) {
            showSupportTicketQueued()
        }
    }
}
