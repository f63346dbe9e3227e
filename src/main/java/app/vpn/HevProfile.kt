package app.vpn

/**
 * HEV tunnel settings of one diagnostic profile, with the id, title and values text the
 * diagnostics sheet shows.
 */
data class HevProfile(
    val udpTimeoutMillis: Int,
    val copyBufferNums: Int,
    val udpRecvBufferSize: Int,
    val id: String,
    val title: String,
    val values: String,
)
