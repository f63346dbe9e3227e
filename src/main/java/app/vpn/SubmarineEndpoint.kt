package app.vpn

/**
 * One leg of a dual submarine link: the TLS host name and the address dialled.
 */
data class SubmarineEndpoint(val host: String, val address: String)
