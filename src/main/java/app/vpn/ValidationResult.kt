package app.vpn

/**
 * Result of validating a whole config document: [Accepted] or [RootRejected].
 */
sealed interface ValidationResult
