package app.vpn

/** What a probe of the local SOCKS port found: answering, not listening, or listening but dead. */
enum class TunnelHealth { ALIVE, PORT_CLOSED, DEAD }
