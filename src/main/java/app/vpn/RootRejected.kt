package app.vpn

/**
 * Rejected validation result, carrying only a ParseError code and no snapshot.
 */
internal data class RootRejected(val code: ParseError) : ValidationResult
