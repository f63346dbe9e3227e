package app.vpn

import org.json.JSONException
import org.json.JSONObject

/** The answer of /api/apk/version; [label] is its "version", null where it has none. */
class VersionInfo(@JvmField val label: String?) {
    companion object {
        /** Null where the body is no JSON object. */
        fun read(body: ByteArray): VersionInfo? = if (body.firstOrNull() != '{'.code.toByte()) null else try {
            VersionInfo(JSONObject(String(body, Charsets.UTF_8)).opt("version")?.toString())
        } catch (_: JSONException) {
            null
        }
    }
}
