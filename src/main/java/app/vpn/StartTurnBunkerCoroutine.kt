/*
 * Connects bunker mode by starting a TURN session through Vpnr, or reusing a running one. It then
 * sends START_VPN, START_XRAY and START_HEV to MyVpnService in that order, with fixed waits
 * between them. After that it marks the activity connected and replaces the bunker heartbeat job.
 * On any exception the UI is reset. A TURN session that was reused or started here is kept, and a
 * delayed stop is scheduled. Otherwise TURN is stopped at once.
 */
package app.vpn

import android.content.Intent
import android.widget.Toast
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import com.soltanex.VpnTileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vpnr.Vpnr

internal class StartTurnBunkerCoroutine(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
) {
    suspend fun run() {
        // These two flags let the catch block decide whether TURN outlives a failure. They are set
        // before any later step can throw.
        var turnWasRunningBeforeConnect = false
        var shouldPreserveTurnSession = false
        try {
            activity.connectPending = true
            activity.applyStateToUi(connected = false)

            // Each preference read falls back to a default if it throws. The link also falls back
            // when it is empty.
            val vkLink = try { VpnPrefs.bunkerVkLink } catch (_: Exception) { "" }
                .ifEmpty { "https://vk.com/call/join/CALL_ID_PLACEHOLDER" }
            val bunkerPeerAddr = try { VpnPrefs.bunkerPeerAddr } catch (_: Exception) { "203.0.113.10:56000" }
            val bunkerStreams = try { VpnPrefs.bunkerStreams } catch (_: Exception) { 5 }
            val ctx = activity.applicationContext
            MyVpnService.clearTurnStop(ctx)

            turnWasRunningBeforeConnect = withContext(Dispatchers.IO) { Vpnr.isTurnRunning() }
            if (turnWasRunningBeforeConnect) {
                VpnLogger.instance.logInfo("startTurnBunker(): reusing existing TURN session")
            } else {
                VpnLogger.instance.logInfo("startTurnBunker(): Starting TURN before VPN")
                val statusPollStartedAt = System.currentTimeMillis()
                // The elapsed-time poller starts before the blocking startTurn call. The finally
                // block cancels it whether the start returns or throws.
                val statusPollJob = scope.launch {
                    pollTurnStatus(statusPollStartedAt, activity)
                }
                val turnErr = try {
                    withContext(Dispatchers.IO) {
                        Vpnr.startTurn(vkLink, bunkerPeerAddr, bunkerStreams.toLong())
                    }
                } finally {
                    statusPollJob.cancel()
                }
                // startTurn reports failure as a non-empty string. An empty string means the
                // session is up.
                if (turnErr.isNotEmpty()) {
                    throw RuntimeException("TURN start failed: $turnErr")
                }
                // This is set only after a successful start. A failure in the VPN steps below
                // therefore keeps the new session instead of tearing it down.
                shouldPreserveTurnSession = true
            }
            VpnLogger.instance.logInfo("startTurnBunker(): TURN running, starting VPN infrastructure")

            // These fixed pauses space out the service actions: 2 s after TURN, then 0.5 s, 1 s
            // and 0.5 s, for 4 s in total before the state is marked connected.
            delay(2000)

            val vpnIntent = Intent(activity, MyVpnService::class.java).apply {
                action = "com.soltanex.START_VPN"
                putExtra("vpn_mode", false)
                putExtra("bunker_mode", true)
                putExtra("sfu_mode", true)
            }
            activity.startForegroundService(vpnIntent)

            delay(500)

            activity.startForegroundService(Intent(activity, MyVpnService::class.java).apply {
                action = "com.soltanex.START_XRAY"
            })

            delay(1000)

            val hevIntent = Intent(activity, MyVpnService::class.java).apply {
                action = "com.soltanex.START_HEV"
                putExtra("sfu_mode", true)
            }
            activity.startForegroundService(hevIntent)

            delay(500)

            activity.tunnelUp = true
            activity.started = false
            activity.connectPending = false
            activity.vpnMode = VpnMode.BUNKER
            VpnLogger.instance.logInfo("startTurnBunker(): Bunker mode connected")
            activity.updateServiceNotification("Бункер")
            activity.applyStateToUi(connected = true)

            activity.startTimers()
            // The previous heartbeat is cancelled first so that only one runs. The new one lives
            // in its own IO scope, outside the caller's scope.
            activity.bunkerJob?.cancel()
            activity.bunkerJob = CoroutineScope(Dispatchers.IO).launch {
                activity.bunkerHeartbeat(this)
            }

            VpnTileService.requestTileRefresh(activity)
            MainActivity.reportEvent(activity, "bunker", null)
        } catch (e: Exception) {
            activity.connectPending = false
            val ctx = activity.applicationContext
            activity.applyStateToUi(connected = false)
            // A kept session gets a TurnTaskRunnable posted 60 s later. Any earlier pending one is
            // cleared first, so only one delayed task is outstanding.
            if (turnWasRunningBeforeConnect || shouldPreserveTurnSession) {
                MyVpnService.clearTurnStop(ctx)
                MyVpnService.turnStopRunnable = TurnTaskRunnable(3)
                MyVpnService.turnStopHandler.postDelayed(MyVpnService.turnStopRunnable!!, 60_000L)
                VpnLogger.instance.logWarning("startTurnBunker(): preserving TURN session for grace window after failure")
            } else {
                // Stop errors are ignored so that the failure is still logged and shown.
                try { Vpnr.stopTurn() } catch (_: Exception) {}
            }
            VpnLogger.instance.logException("startTurnBunker() failed", e)
            Toast.makeText(activity, "Bunker connection failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}

/** Shows how long the TURN start has been running, once a second, until cancelled. */
private suspend fun CoroutineScope.pollTurnStatus(startedAt: Long, activity: MainActivity) {
    while (isActive) {
        // Integer division truncates, so 3.4 s of elapsed time is shown as 3.
        MainActivity.postUiMessage(activity, "Бункер: запуск TURN... ${(System.currentTimeMillis() - startedAt) / 1000}с")
        delay(1000)
    }
}
