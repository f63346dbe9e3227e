/*
 * Record of one server's connection settings. Equality and copy come from the data class, though
 * apps and extra are mutable objects.
 */
package app.vpn

import org.json.JSONObject

data class ServerInfo(
    val name: String,
    val host: String,
    val port: Int,
    val sni: String,
    val pbk: String?,
    val sid: String?,
    val transport: String,
    val type: String,
    val path: String?,
    val mode: String?,
    val extra: JSONObject?,
    val uid: String?,
    val apps: MutableList<String?>?,
    val hyPassword: String?,
    val hyObfs: String?,
    val hyObfsPassword: String?,
    val allowInsecure: Boolean
)
