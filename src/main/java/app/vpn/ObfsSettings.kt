package app.vpn

/**
 * Submarine obfuscation settings as canonical JSON text.
 */
data class ObfsSettings(val json: String)
