/*
 * Pairs a labelled dial host with its TLS host and resolution flag.
 */
package app.vpn

data class ProtectedApiRoute(
    val label: String,
    val dialHost: String,
    val tlsHost: String,
    val resolveOnPhysicalNetwork: Boolean,
)
