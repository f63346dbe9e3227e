package app.vpn

/**
 * A submarine server in MainActivity's list, built from an accepted [SubmarineSnapshot].
 */
data class SubmarineServer(val snapshot: SubmarineSnapshot)
