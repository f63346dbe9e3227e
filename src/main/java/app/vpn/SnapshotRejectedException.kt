package app.vpn

/**
 * Quarantines one submarine server entry with [reason].
 */
class SnapshotRejectedException(val reason: ServerRejectReason) : Exception(reason.name)
