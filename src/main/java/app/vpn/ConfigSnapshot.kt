package app.vpn

/**
 * Snapshot of a parsed config payload.
 */
data class ConfigSnapshot(
    val json: String,
    val configSha256: String,
    val xhttp: XhttpServerConfig?,
    val appServersJson: String,
    val submarineServersJson: String,
    val submarineProfiles: List<SubmarineSnapshot>,
    val quarantinedItems: List<QuarantinedConfigItem>,
    val autoselectCascadeJson: String,
    val submarineObfsJson: String,
    val submarinePinIp: String,
    val submarinePinHost: String,
    val whitelistApps: Set<String>,
    val whitelistDomains: Set<String>,
    val whitelistEnabledDefault: Boolean?,
)
