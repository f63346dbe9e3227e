package app.vpn

/**
 * A config payload that was rejected, with its uid (if any) and the [ServerRejectReason].
 */
data class Rejected(
    val uid: String?,
    val code: ServerRejectReason,
) : ConfigOutcome
