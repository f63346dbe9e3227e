package app.vpn

/** A Reality server the VPN mode connects to: address, SNI, public key and short id. */
data class RealityConfig(
    val host: String,
    val port: Int,
    val sni: String,
    val pbk: String,
    val sid: String,
    val name: String = "",
)
