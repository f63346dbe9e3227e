package app.vpn

/** Which tunnel the engine runs; NONE while disconnected. */
enum class VpnMode { NONE, HYSTERIA, VPN_REALITY, XHTTP, SUBMARINE, BUNKER }
