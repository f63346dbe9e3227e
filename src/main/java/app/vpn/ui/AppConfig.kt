package app.vpn.ui

/**
 * marquee may be null; notifications may be an empty list.
 */
internal data class AppConfig(
  val marquee: MarqueeConfig?,
  val notifications: List<ServerNotification>,
)
