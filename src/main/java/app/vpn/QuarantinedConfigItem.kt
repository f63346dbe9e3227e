/*
 * Records a config entry's optional uid, its section and rejection reason.
 */
package app.vpn

data class QuarantinedConfigItem(
    val uid: String?,
    val section: String,
    val code: ServerRejectReason,
)
