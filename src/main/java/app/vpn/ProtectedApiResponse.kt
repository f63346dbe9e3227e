package app.vpn

internal data class ProtectedApiResponse(
    val code: Int,
    val body: ByteArray,
    val route: ProtectedApiRoute
) {
    /**
     * Malformed UTF-8 bytes decode to replacement characters and do not throw.
     */
    fun bodyText(): String = String(body, Charsets.UTF_8)
}
