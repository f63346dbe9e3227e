package app.vpn

/**
 * Refuses the whole config document with [error].
 */
class ConfigRejectedException(val error: ConfigError) : Exception(error.name)
