/*
 * Carries one relay API call's method, path, hwid, body bytes and content type to RelayApiClient.
 */
package app.vpn

data class ProtectedApiRequest(
    val method: String,
    val path: String,
    val hwid: String,
    val body: ByteArray,
    val contentType: String
)
