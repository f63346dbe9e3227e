package app.vpn

/**
 * One accepted submarine server: uid, display name, autoselect flag and its endpoint
 * ([LegacyEndpoint] or [DualEndpoint]).
 */
data class SubmarineSnapshot(val uid: String, val name: String, val autoselect: Boolean, val profile: TunnelConfigs) {
    /** A legacy endpoint with its option set; the cascade tries these in its h3 step. */
    fun isLegacyFlagged(): Boolean = (profile as? LegacyEndpoint)?.optionEnabled == true

    /** The legacy domain, or the upload leg's host of a dual endpoint. */
    fun getServerHost(): String = when (profile) {
        is LegacyEndpoint -> profile.domain
        is DualEndpoint -> profile.config.upload.host
        else -> ""
    }

    /** The forced POP address of a legacy endpoint, used in place of a DNS lookup. */
    fun forcedIp(): String? = (profile as? LegacyEndpoint)?.forcedIp
}
