/*
 * Holds the domain, port, path and SNI of one XHTTP server.
 */
package app.vpn

data class XhttpServerConfig(
    val domain: String,
    val port: Int,
    val path: String,
    val sni: String,
)
