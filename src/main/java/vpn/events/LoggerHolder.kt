package vpn.events

import app.vpn.VpnLogger

/** Tagged logger of the network-state owners; writes through [VpnLogger]. */
object LoggerHolder {
    fun getLogger(): LoggerHolder = this

    fun log(tag: String, message: String) = VpnLogger.logDebug("$tag: $message")
}
