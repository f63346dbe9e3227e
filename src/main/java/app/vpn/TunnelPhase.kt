package app.vpn

/** Lifecycle phases tracked by [TunnelStateMachine]. */
enum class TunnelPhase {
    Idle,
    Starting,
    Rebuilding,
    UpstreamReady,
    Running,
    Stopping,
    Failed,
}
