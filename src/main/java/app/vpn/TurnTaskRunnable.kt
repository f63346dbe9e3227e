package app.vpn

import com.soltanex.MyVpnService
import vpnr.Vpnr

/** TURN tasks posted on [MyVpnService.turnStopHandler]; kind 3 stops TURN once the grace window ends. */
class TurnTaskRunnable(private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            3 -> {
                MyVpnService.turnStopRunnable = null
                VpnLogger.logInfo("TURN grace window over: stopping TURN")
                try { Vpnr.stopTurn() } catch (_: Exception) {}
            }
        }
    }
}
