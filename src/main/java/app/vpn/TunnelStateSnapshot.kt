package app.vpn

/** One consistent read of [TunnelStateMachine], taken under its lock. */
data class TunnelStateSnapshot(
    val phase: TunnelPhase,
    val active: Boolean,
    val upstreamReady: Boolean,
    val tunnelReady: Boolean,
    val running: Boolean,
    val stopping: Boolean,
    val generation: Long,
)
