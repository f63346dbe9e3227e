/*
 * Validation result pairing an accepted ConfigSnapshot with the list of its quarantined config
 * items.
 */
package app.vpn

internal data class Accepted(
    val snapshot: ConfigSnapshot,
    val quarantinedItems: List<QuarantinedConfigItem>
) : ValidationResult
