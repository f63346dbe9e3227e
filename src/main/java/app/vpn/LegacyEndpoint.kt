package app.vpn

/**
 * Submarine endpoint reached by its domain, or by [forcedIp] in place of a DNS lookup.
 */
data class LegacyEndpoint(val domain: String, val forcedIp: String?, val optionEnabled: Boolean) : TunnelConfigs()
