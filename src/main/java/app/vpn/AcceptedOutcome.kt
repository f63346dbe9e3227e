package app.vpn

/**
 * Outcome that carries the server profile which was accepted.
 */
data class Accepted(
    val profile: ServerProfile,
) : ConfigOutcome
