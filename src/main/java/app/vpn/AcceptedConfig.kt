/*
 * Records a ConfigSnapshot with its source, route and acceptedAt time, and copies the snapshot's
 * configSha256 and quarantinedItems into body properties when it is built. Kotlin leaves body
 * properties out of a data class's generated equals, hashCode and toString, so all three are
 * written by hand to cover them.
 */
package app.vpn

data class AcceptedConfig(
    val snapshot: ConfigSnapshot,
    val source: String,
    val route: String,
    val acceptedAt: Long,
) {
    // Taken from the snapshot when the config is accepted
    val configSha256: String = snapshot.configSha256
    val quarantinedItems: List<QuarantinedConfigItem> = snapshot.quarantinedItems

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AcceptedConfig) return false
        if (snapshot != other.snapshot) return false
        if (source != other.source) return false
        if (route != other.route) return false
        if (acceptedAt != other.acceptedAt) return false
        if (configSha256 != other.configSha256) return false
        if (quarantinedItems != other.quarantinedItems) return false
        return true
    }

    /**
     * Folds the fields in the same order as equals, using the multiplier 31, so that equal
     * instances get equal hashes.
     */
    override fun hashCode(): Int {
        var result = snapshot.hashCode()
        result = 31 * result + source.hashCode()
        result = 31 * result + route.hashCode()
        result = 31 * result + acceptedAt.hashCode()
        result = 31 * result + configSha256.hashCode()
        result = 31 * result + quarantinedItems.hashCode()
        return result
    }

    override fun toString(): String =
        "AcceptedConfig(snapshot=$snapshot, source=$source, route=$route, acceptedAt=$acceptedAt, " +
            "configSha256=$configSha256, quarantinedItems=$quarantinedItems)"
}
