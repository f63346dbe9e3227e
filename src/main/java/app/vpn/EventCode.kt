package app.vpn

/** Codes of the tunnel events MyVpnService writes through [DiagnosticsLogger]. */
enum class EventCode {
    TUN_ESTABLISHED,
    TUN_UNAVAILABLE,
    CORE_STARTED,
    CORE_FAILED,
    HEV_STARTED,
    HEV_FAILED,
    NETWORK_CHANGED,
    STOPPED,
}
