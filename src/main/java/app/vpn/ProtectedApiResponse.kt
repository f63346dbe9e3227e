package app.vpn

data class ProtectedApiResponse(
    val code: Int,
    val body: ByteArray,
    val route: ProtectedApiRoute
) {
    /** The body read as a version answer (ProbeApiHost); null where it is no JSON object. */
    @JvmField val data: VersionInfo? = VersionInfo.read(body)

    /**
     * Malformed UTF-8 bytes decode to replacement characters and do not throw.
     */
    fun bodyText(): String = String(body, Charsets.UTF_8)

    /**
     * Any answer of the backend itself, client errors included; 1xx and 5xx (a failing relay or
     * server) let another route win.
     */
    val isAcceptableHttpStatus: Boolean get() = code in 200..499
}
