package app.vpn

/**
 * A config payload that was rejected, with its uid (if any) and the [RejectCode].
 */
data class Rejected(
    val uid: String?,
    val code: RejectCode,
) : ConfigOutcome
