package app.logging

import app.vpn.VpnLogger

object ExceptionLogging {
    /** Appends the exception's message to [prefix] and logs the line as a warning. */
    @JvmStatic
    fun appendAndLog(e: Throwable, prefix: StringBuilder, logger: VpnLogger) {
        logger.logWarning(prefix.append(e.message).toString())
    }
}
