/*
 * Data class implementing ConfigOutcome that carries one accepted SubmarineSnapshot as its
 * profile.
 */
package app.vpn

data class AcceptedOutcome(
    val profile: SubmarineSnapshot,
) : ConfigOutcome
