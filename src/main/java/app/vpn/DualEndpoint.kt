package app.vpn

/**
 * Submarine endpoint with separate upload and download legs, each with its own address.
 */
data class DualEndpoint(val config: SubmarineDualConfig) : TunnelConfigs()
