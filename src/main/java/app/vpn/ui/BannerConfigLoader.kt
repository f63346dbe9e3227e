/*
 * Fetches the app config through a relay client and reads its JSON text with regexes rather than a
 * JSON parser, returning an AppConfig or null. A marquee is built only when the body has a
 * non-null "marquee" key and a non-empty text value. Notifications come from every title/body pair
 * found anywhere in the body.
 */
package app.vpn.ui

import android.content.Context
import app.net.NetworkClient
import app.vpn.RelayApiClient
import app.vpn.TunnelConfigs

class BannerConfigLoader(val appContext: Context) {
    suspend fun load(): AppConfig? {
        val s = TunnelConfigs.deviceIdHash(appContext)
        // The millisecond timestamp gives calls made in different milliseconds different request
        // paths.
        val format = "/api/apk/config?_=" + System.currentTimeMillis()
        var marqueeConfig: MarqueeConfig? = null
        val context = ApiClient.appContext
        val body: String? = if (context != null) {
            val networkClient = NetworkClient(context, 3)
            // Fall back to the shared context when the configured value is blank
            val host = if (s.isBlank()) {
                ApiClient.appContext?.let { TunnelConfigs.deviceIdHash(it) } ?: ""
            } else {
                s
            }
            RelayApiClient(networkClient).get(format, host, MultiLambda(3))?.bodyText()
        } else {
            null
        }
        // A missing shared context or a missing response body both end the load with null.
        if (body == null) {
            return null
        }
        if (body.contains("\"marquee\"") && !body.contains("\"marquee\":null")) {
            // The first "text" match anywhere in the body is used, not one scoped to the marquee
            // object.
            val text = Regex("\"text\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1) ?: ""
            if (text.length != 0) {
                // Only integer digits match, so "font_size": 16 gives 16.0f, and a missing key
                // gives 14f.
                val fontSize = Regex("\"font_size\"\\s*:\\s*(\\d+)").find(body)?.groupValues?.get(1)?.toFloatOrNull() ?: 14.0f
                val textColor = Regex("\"text_color\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1) ?: "#FFFFFF"
                val bgColor = Regex("\"bg_color\"\\s*:\\s*\"([^\"]*)\"").find(body)?.groupValues?.get(1) ?: "#333333"
                marqueeConfig = MarqueeConfig(text, fontSize, textColor, bgColor)
            }
        }
        // A title counts only when a body follows right after it, and each value stops at the
        // first double quote.
        val notifications = Regex("\"title\"\\s*:\\s*\"([^\"]*)\",\\s*\"body\"\\s*:\\s*\"([^\"]*)\"")
            .findAll(body)
            .map { MultiLambda(5)(it) as ServerNotification }
            .toList()
        return AppConfig(marqueeConfig, notifications)
    }
}
