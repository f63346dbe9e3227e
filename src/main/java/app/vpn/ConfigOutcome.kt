package app.vpn

/**
 * Result of parsing one submarine server: [AcceptedOutcome] or [Rejected].
 */
sealed interface ConfigOutcome
