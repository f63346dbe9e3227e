package app.vpn

import java.util.Locale
import org.json.JSONObject

/**
 * Host and IPv4 patterns of the config checks, and the reader of a submarine server's "dual" object.
 */
object ServerValidation {
    // Lowercase DNS name: dot-separated labels of letters, digits and inner hyphens.
    val hostPattern = Regex("(?=.{1,253}$)[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)*")
    val ipPattern = Regex("((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])")

    // Reads the upload and download legs, path, post interval and downlink resume flag; uplink
    // padding must be off.
    fun parseDual(server: JSONObject): SubmarineDualConfig {
        val dual = server.opt("dual") as? JSONObject ?: TunnelConfigs.rejectSnapshot(ServerRejectReason.INVALID_DUAL)
        val version = dual.opt("version") as? Int ?: TunnelConfigs.rejectSnapshot(ServerRejectReason.INVALID_DUAL)
        val path = (dual.opt("path") as? String)?.trim() ?: TunnelConfigs.rejectSnapshot(ServerRejectReason.INVALID_DUAL)
        val interval = dual.opt("min_post_interval_ms") as? Int ?: TunnelConfigs.rejectSnapshot(ServerRejectReason.INVALID_DUAL)
        val uplinkPad = if (dual.has("uplink_pad")) dual.opt("uplink_pad") else false
        val resume = if (dual.has("downlink_resume")) dual.opt("downlink_resume") else false
        if (!path.startsWith("/") || interval < 0 || uplinkPad != false || resume !is Boolean) {
            TunnelConfigs.rejectSnapshot(ServerRejectReason.INVALID_DUAL)
        }
        return SubmarineDualConfig(version, parseLeg(dual.opt("upload")), parseLeg(dual.opt("download")), path, interval, resume)
    }

    fun parseLeg(value: Any?): SubmarineEndpoint {
        val leg = value as? JSONObject ?: TunnelConfigs.rejectSnapshot(ServerRejectReason.INVALID_DUAL)
        val host = (leg.opt("") as? String)?.trim()?.lowercase(Locale.ROOT) ?: TunnelConfigs.rejectSnapshot(ServerRejectReason.INVALID_DUAL)
        val address = (leg.opt("") as? String)?.trim() ?: TunnelConfigs.rejectSnapshot(ServerRejectReason.INVALID_DUAL)
        if (!hostPattern.matches(host) || !ipPattern.matches(address)) {
            TunnelConfigs.rejectSnapshot(ServerRejectReason.INVALID_DUAL)
        }
        return SubmarineEndpoint(host, address)
    }
}
