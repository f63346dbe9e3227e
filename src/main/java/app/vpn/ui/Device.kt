/*
 * Holds one device's name, its traffic used against its limit, and whether it is blocked.
 */
package app.vpn.ui

data class Device(
  val id: Int,
  val name: String,
  val isCurrent: Boolean,
  val usedGb: Float,
  val limitGb: Float,
  val blocked: Boolean,
)
