package app.vpn

/**
 * Quarantines one app server entry with [reason].
 */
class ServerRejectedException(val reason: ServerRejectReason) : Exception(reason.name)
