package app.vpn

/**
 * Rejected validation result, carrying only a ConfigError code and no snapshot.
 */
internal data class RootRejected(val code: ConfigError) : ValidationResult
