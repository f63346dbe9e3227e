package app.vpn

/**
 * Result of a config load: [SuccessResult] with the accepted config, or [Failure] with a reason.
 */
sealed class ProfileResult
