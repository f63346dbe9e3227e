/*
 * Watches TURN while the scope is active and the mode stays BUNKER, checking every 10 seconds.
 * Each failed check raises a fail counter. For the first three failures it runs the main-thread
 * hook and restarts TURN from the saved prefs. The next failure disconnects the bunker and
 * returns. A live check or a successful restart resets the counter.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import vpnr.Vpnr

/**
 * Bunker heartbeat: checks that TURN is still alive and restarts it when it drops.
 */
suspend fun MainActivity.bunkerHeartbeat(scope: CoroutineScope) {
    var failCount = 0
    val maxFails = 3
    while (scope.isActive && vpnMode == VpnMode.BUNKER) {
        delay(10_000)
        // A thrown check counts as dead, so errors feed the same retry path.
        val alive = try {
            Vpnr.isTurnRunning()
        } catch (e: Exception) {
            false
        }
        if (alive) {
            failCount = 0
            continue
        }
        failCount++
        if (failCount <= maxFails) {
            VpnLogger.instance.logWarning("Bunker heartbeat: TURN dropped, reconnect attempt $failCount/$maxFails")
            withContext(Dispatchers.Main) {
                turnReconnector(failCount)
            }
        } else {
            VpnLogger.instance.logWarning("Bunker heartbeat: all reconnect attempts failed, disconnecting")
            withContext(Dispatchers.Main) {
                bunkerVpnDisconnect()
            }
            return
        }
        try {
            val peer = VpnPrefs.bunkerPeerAddr
            val streams = VpnPrefs.bunkerStreams
            val vkLink = VpnPrefs.bunkerVkLink
            val vkToken = VpnPrefs.bunkerVkToken
            // A non-empty saved token selects the token variant; both variants start on the same
            // local address.
            val turnResult = if (vkToken.isNotEmpty()) {
                Vpnr.startTurnWithToken(vkLink, peer, "127.0.0.1:9000", streams, vkToken)
            } else {
                Vpnr.startTurn(vkLink, peer, "127.0.0.1:9000", streams)
            }
            // Returns empty string on success
            if (turnResult.isEmpty()) {
                VpnLogger.instance.logInfo("Bunker heartbeat: TURN reconnected successfully")
                failCount = 0
                withContext(Dispatchers.Main) {
                    turnReconnectSuccess()
                }
                continue
            }
            VpnLogger.instance.logWarning("Bunker heartbeat: reconnect failed: $turnResult")
        } catch (e: Exception) {
            VpnLogger.instance.logError("Bunker heartbeat: reconnect error: ${e.message}")
        }
        // A failed restart adds this wait, so attempts come about 15 seconds apart.
        delay(5_000)
    }
}
