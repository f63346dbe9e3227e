package app.vpn.ui

/**
 * marquee may be null; notifications may be an empty list.
 */
data class AppConfig(
  val marquee: MarqueeConfig?,
  val notifications: List<ServerNotification>,
)

/** The scrolling banner line of /api/apk/config, with its font size and colours ("#RRGGBB"). */
data class MarqueeConfig(val text: String, val fontSize: Float, val textColor: String, val bgColor: String)

/** One notification of /api/apk/config. */
data class ServerNotification(val title: String, val body: String)
