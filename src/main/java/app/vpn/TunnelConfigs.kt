/*
 * Validates a downloaded JSON configuration into a ConfigSnapshot, builds the core's JSON config
 * strings, probes the tunnel with one HTTPS request through the local SOCKS port, bounds log
 * uploads, and schedules or cancels a periodic wake job. Config data flows from parseConfig into
 * parseXhttp, parseAppServers and parseSubmarineServers, and each of these hands single items to
 * normalizeType, validateAppServer or parseSubmarineServer. Bad items go into a quarantine list
 * that these calls share, so one bad item does not sink the document. ConfigRejectedException
 * rejects the whole root, while ServerRejectedException and SnapshotRejectedException only
 * quarantine one item. The repository singleton in instance is created lazily under lock, and
 * buildXrayConfig reads its cached xhttp section.
 */
package app.vpn

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.service.quicksettings.TileService
import app.handler.ConfigHandler
import app.net.NetworkClient
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import com.soltanex.VpnTileService
import com.soltanex.WakeJobService
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Base type of the submarine endpoint variants: parseSubmarineServer stores a LegacyEndpoint or a
 * DualEndpoint in a value of this type, and serializeSnapshot tells the two apart.
 */
abstract class TunnelConfigs : ConfigHandler {
    companion object {
        /**
         * Volatile so the lock-free fast path in getInstance sees a fully constructed repository
         * once another thread has published it.
         */
        @Volatile
        var instance: ConfigRepository? = null
        /**
         * Monitor held by getInstance around the check-and-create step, so two racing callers
         * cannot each build a repository.
         */
        val lock = Any()

        /**
         * Client side of a SOCKS5 exchange on an already connected socket. It sends the greeting,
         * runs the username/password sub-negotiation if the server picks it, sends a CONNECT by
         * domain name, and then reads the whole reply, so the stream is positioned at the first
         * tunnelled byte when the method returns. Every failure is a ServerConfigException tagged
         * with the stage, which runTunnelProbe turns into the stage of its result.
         */
        fun socksHandshake(input: BufferedInputStream, output: BufferedOutputStream, host: String, username: String, password: String) {
            val methods = if (username.isNotEmpty() && password.isNotEmpty()) byteArrayOf() else byteArrayOf()
            output.write(methods)
            output.flush()
            // Both greeting bytes are read before either is checked, so the stream stays aligned
            // even when the version is wrong.
            val version = readSocksByte(input, "socks_greeting")
            val method = readSocksByte(input, "socks_greeting")
            if (version != 5) throw ServerConfigException("socks_greeting", "unexpected SOCKS version $version")
            // 0xff is the server's way of saying none of the offered methods is acceptable.
            if (method == 0xff) throw ServerConfigException("socks_greeting", "SOCKS server rejected auth methods")
            // Method 2 is username/password. The sub-reply must be version 1 with status 0. Any
            // other pair fails, for example version 1 with status 1.
            if (method == 2) {
                output.write(buildSocksAuth(username, password))
                output.flush()
                val authVersion = readSocksByte(input, "socks_auth")
                val status = readSocksByte(input, "socks_auth")
                if (authVersion != 1 || status != 0) throw ServerConfigException("socks_auth", "SOCKS auth failed: version=$authVersion status=$status")
            } else if (method != 0) {
                throw ServerConfigException("socks_greeting", "unsupported SOCKS auth method $method")
            }
            val hostBytes = host.toByteArray(Charsets.UTF_8)
            // The domain length goes into a single byte, so the UTF-8 form must be 1..255 bytes.
            // Multi-byte characters count more than once toward this limit.
            if (hostBytes.isEmpty() || hostBytes.size > 255) throw ServerConfigException("socks_connect", "host length must be 1..255 bytes")
            val request = byteArrayOf() + hostBytes + byteArrayOf()
            output.write(request)
            output.flush()
            // Reply header: version, reply code, one reserved byte (read and ignored), then the
            // address type that decides how long the bound address is.
            val reply = readSocksByte(input, "socks_connect")
            val replyCode = readSocksByte(input, "socks_connect")
            readSocksByte(input, "socks_connect")
            val addressType = readSocksByte(input, "socks_connect")
            if (reply != 5) throw ServerConfigException("socks_connect", "unexpected reply version $reply")
            // The bound address is drained by type: 1 means IPv4 (4 bytes), 3 means a domain with
            // a one-byte length prefix, and 4 means IPv6 (16 bytes). Any other type cannot be
            // skipped safely, so it fails.
            when (addressType) {
                1 -> drainBytes(input, 4)
                3 -> {
                    val domainLength = readSocksByte(input, "socks_connect")
                    drainBytes(input, domainLength)
                }
                4 -> drainBytes(input, 16)
                else -> throw ServerConfigException("socks_connect", "unknown address type $addressType")
            }
            // The two-byte bound port ends the reply.
            drainBytes(input, 2)
            // The reply code is checked only after the full reply is consumed. Codes 1..8 get
            // fixed texts, and any other non-zero code is reported by its number.
            if (replyCode != 0) {
                val text = when (replyCode) {
                    1 -> "SOCKS general failure"
                    2 -> "SOCKS connection not allowed"
                    3 -> "SOCKS network unreachable"
                    4 -> "SOCKS host unreachable"
                    5 -> "SOCKS connection refused"
                    6 -> "SOCKS TTL expired"
                    7 -> "SOCKS command not supported"
                    8 -> "SOCKS address type not supported"
                    else -> "SOCKS connect failed with code $replyCode"
                }
                throw ServerConfigException("socks_connect", text)
            }
        }

        /**
         * Username/password request layout: version 1, user length, user bytes, password length,
         * password bytes. For example, user "ab" and password "xyz" give
         * 1,2,'a','b',3,'x','y','z', which is 8 bytes. Each length must fit in one byte.
         */
        fun buildSocksAuth(username: String, password: String): ByteArray {
            val user = username.toByteArray(Charsets.UTF_8)
            val pass = password.toByteArray(Charsets.UTF_8)
            if (user.size > 255 || pass.size > 255) throw ServerConfigException("socks_auth", "SOCKS credentials are too long")
            return byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass
        }

        /**
         * read() returns -1 at end of stream. Any other value is masked to 0..255, and EOF becomes
         * a ServerConfigException for the given stage.
         */
        fun readSocksByte(input: BufferedInputStream, stage: String): Int = input.read().takeIf { it >= 0 }?.and(0xff)
            ?: throw ServerConfigException(stage, "unexpected EOF")

        /**
         * Loops because one read may return fewer bytes than asked for. A count of 0 returns at
         * once. EOF is always reported under the socks_connect stage, whoever the caller is.
         */
        fun drainBytes(input: BufferedInputStream, count: Int) {
            val data = ByteArray(count)
            var offset = 0
            while (offset < count) {
                val read = input.read(data, offset, count - offset)
                if (read < 0) throw ServerConfigException("socks_connect", "unexpected EOF")
                offset += read
            }
        }
        /**
         * Substrings that mark a log line as diagnostic. boundLogPayload keeps the latest such
         * lines in their own section, with a larger byte budget than the general tail.
         */
        val noiseMarkers = arrayOf(
            "", "", "[VPNR_UDP_GAP]", "",
            "VPNR_UDP_DOWNLINK_PIPE", "", "HEV_STATS", "Network route changed", "Unwritable after",
            "Timed out after", "VoIPService", "VPN/Cellular", "", "sendLogsOnly:", "SocketTimeoutException"
        )

        // Extracts the numeric status code from the first line of a raw HTTP response.
        fun parseHttpStatus(response: String): Int? {
            // Only the first line is examined. The result is null for empty input, for a first
            // line not starting with "HTTP/", or for a second token that is missing or not an
            // integer.
            val firstLine = response.lineSequence().firstOrNull() ?: return null
            val statusLine = firstLine.trim()
            if (statusLine.startsWith("HTTP/")) {
                val parts = statusLine.split(Regex(""))
                val code = parts.getOrNull(1)
                if (code != null) {
                    return code.toIntOrNull()
                }
            }
            return null
        }

        /**
         * Returns the accepted items and their parsed snapshots. Both lists grow in the same step,
         * so index i of the array matches element i of the list. A null array yields two empty
         * results. Rejected items are appended to quarantine under "submarine_servers", with their
         * uid when one can be read.
         */
        fun parseSubmarineServers(servers: JSONArray?, quarantine: ArrayList<QuarantinedConfigItem>): Pair<JSONArray, List<SubmarineSnapshot>> {
            val accepted = JSONArray()
            val snapshots = ArrayList<SubmarineSnapshot>()
            if (servers == null) {
                return Pair(accepted, snapshots)
            }
            for (index in 0 until servers.length()) {
                val raw = servers.optJSONObject(index)
                if (raw == null) {
                    quarantine.add(QuarantinedConfigItem(null, "submarine_servers", ServerRejectReason.ITEM_NOT_OBJECT))
                    continue
                }
                val item = try {
                    // Works on a normalized copy. A type/TYPE conflict or a non-string type is
                    // caught here as ServerRejectedException and quarantined with the trimmed uid
                    // of the raw item.
                    normalizeType(raw)
                } catch (e: ServerRejectedException) {
                    quarantine.add(QuarantinedConfigItem(serverUid(raw), "submarine_servers", e.reason))
                    continue
                }
                // The array index is passed on even when earlier items were skipped, so a fallback
                // uid such as "submarine-3" still names the item's position in the original array.
                when (val result = parseSubmarineServer(item, index)) {
                    is AcceptedOutcome -> {
                        accepted.put(item)
                        snapshots.add(result.profile)
                    }
                    is Rejected -> quarantine.add(QuarantinedConfigItem(result.uid, "submarine_servers", result.code))
                }
            }
            return Pair(accepted, snapshots)
        }

        /**
         * A null section means no xhttp endpoint and returns null. Otherwise domain, path and
         * server name must be JSON strings, and the port defaults to 443 when absent. Domain and
         * server name are trimmed, lowercased and matched against hostPattern, and the path must
         * start with "/". Any failure throws INVALID_XHTTP, which rejects the whole root in
         * parseConfig.
         */
        fun parseXhttp(section: JSONObject?): XhttpServerConfig? {
            if (section == null) {
                return null
            }
            val error = ConfigError.INVALID_XHTTP
            val domain = requireXhttpString("domain", section).trim().lowercase(Locale.ROOT)
            // Only integral numbers pass. 8443 is accepted; 443.5 or "443" fall to the else
            // branch. A Long such as 5000000000 is refused here. An Int such as 70000 passes this
            // step and is refused by the range check below.
            val port = when (val raw = if (section.has("port")) section.opt("port") else 443) {
                is Byte -> raw.toInt()
                is Short -> raw.toInt()
                is Int -> raw
                is Long -> if (raw in 1L..65535L) raw.toInt() else throw ConfigRejectedException(error)
                else -> throw ConfigRejectedException(error)
            }
            if (port !in 1..65535) {
                throw ConfigRejectedException(error)
            }
            val path = requireXhttpString("path", section).trim()
            val serverName = requireXhttpString("", section).trim().lowercase(Locale.ROOT)
            val hostPattern = ServerValidation.hostPattern
            if (!hostPattern.matches(domain) || !hostPattern.matches(serverName) || !path.startsWith("/")) {
                throw ConfigRejectedException(error)
            }
            return XhttpServerConfig(domain, port, path, serverName)
        }

        /**
         * Returns Nothing, so callers can use it on the right of an elvis. It is for faults inside
         * submarine item parsing, which parseSubmarineServer maps to Rejected.
         */
        fun rejectSnapshot(reason: ServerRejectReason): Nothing {
            throw SnapshotRejectedException(reason)
        }

        /**
         * Returns Nothing like rejectSnapshot, but for app-server and normalization faults, which
         * the array parsers catch and quarantine.
         */
        fun rejectServer(reason: ServerRejectReason): Nothing {
            throw ServerRejectedException(reason)
        }

        /**
         * Same text either way; only the level changes, with info for passing probes and warn for
         * failing ones.
         */
        fun logProbe(result: StageResult) {
            if (result.ok) {
                VpnLogger.info("TunnelProbe: " + result.describe())
                return
            }
            VpnLogger.warn("TunnelProbe: " + result.describe())
        }

        /**
         * TLS block for a submarine leg. The SNI comes from the leg's host name, not from the
         * address being dialled, so dialling an IP still presents the host.
         */
        fun tlsSettings(leg: SubmarineEndpoint): JSONObject {
            return JSONObject().put("serverName", leg.host).put("alpn", JSONArray().put(""))
                .put("fingerprint", "chrome")
        }

        /** The core's config: a SOCKS inbound on the local port with its account, one outbound for [mode]. */
        fun buildXrayConfig(mode: VpnMode, reality: RealityConfig?, socksPort: Int, socksUser: String, socksPass: String): String {
            // A reality config wins over the mode. Without one, BUNKER mode points at the local
            // relay, and every other mode uses the xhttp section of the repository's cached
            // snapshot.
            val outbound = if (reality != null) {
                vlessOutbound(reality.host, reality.port).put("streamSettings", JSONObject().put("network", "tcp")
                    .put("security", "reality").put("realitySettings", JSONObject().put("serverName", reality.sni)
                        .put("publicKey", reality.pbk).put("shortId", reality.sid).put("fingerprint", "chrome")))
            } else if (mode == VpnMode.BUNKER) {
                // The bunker's TURN relay listens locally and carries the traffic on.
                vlessOutbound("127.0.0.1", 9000)
            } else {
                // Needs getInstance to have run and a config to be cached; otherwise the host and
                // path fall back to empty strings and the port to 443.
                val xhttp = instance?.cachedConfig?.snapshot?.xhttp
                vlessOutbound(xhttp?.domain.orEmpty(), xhttp?.port ?: 443).put("streamSettings", JSONObject()
                    .put("network", "xhttp").put("security", "tls")
                    .put("tlsSettings", JSONObject().put("serverName", xhttp?.sni.orEmpty()).put("fingerprint", "chrome"))
                    .put("xhttpSettings", JSONObject().put("path", xhttp?.path.orEmpty())))
            }
            // Every branch ends in the same inbound wrapper, so only the outbound differs between
            // modes.
            return coreConfig(outbound, socksPort, socksUser, socksPass)
        }

        /** The core's config for a submarine server, dialling [resolvedIp] when the caller resolved one; the about sheet's pace and XUDP. */
        fun buildSubmarineXrayConfig(snapshot: SubmarineSnapshot, resolvedIp: String?, socksPort: Int, socksUser: String, socksPass: String): String {
            // A DualEndpoint uses its upload leg and its own path. Any other profile gets a leg
            // whose host and address are both the server host, with path "/".
            val profile = snapshot.profile
            val leg = if (profile is DualEndpoint) profile.config.upload else SubmarineEndpoint(snapshot.getServerHost(), snapshot.getServerHost())
            val path = if (profile is DualEndpoint) profile.config.path else "/"
            // The dial address is chosen in this order: the caller's resolvedIp, then the
            // snapshot's forced IP, then the leg's address. The port is always 443. The post
            // interval (default 5 ms) and the XUDP concurrency (default 16) come from preferences
            // at build time, so changed values take effect only when the config is rebuilt.
            val outbound = vlessOutbound(resolvedIp ?: snapshot.forcedIp() ?: leg.address, 443).put("streamSettings",
                JSONObject().put("network", "xhttp").put("security", "tls").put("tlsSettings", tlsSettings(leg))
                    .put("xhttpSettings", JSONObject().put("path", path)
                        .put("scMinPostsIntervalMs", VpnPrefs.prefs.getInt("submarine_post_interval_ms", 5))))
                .put("mux", JSONObject().put("enabled", true).put("concurrency", -1)
                    .put("xudpConcurrency", VpnPrefs.prefs.getInt("submarine_xudp_concurrency", 16)))
            return coreConfig(outbound, socksPort, socksUser, socksPass)
        }

        /**
         * One vnext server with one user, whose id is the device UUID and whose encryption is
         * "none"; host and port are the only variable parts.
         */
        private fun vlessOutbound(host: String, port: Int): JSONObject = JSONObject().put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", host).put("port", port)
                .put("users", JSONArray().put(JSONObject().put("id", VpnPrefs.deviceUuid).put("encryption", "none"))))))

        /**
         * Serializes to a string with one SOCKS inbound on loopback that needs password auth and
         * allows UDP, and exactly one outbound, the one passed in.
         */
        private fun coreConfig(outbound: JSONObject, socksPort: Int, socksUser: String, socksPass: String): String =
            JSONObject()
                .put("inbounds", JSONArray().put(JSONObject().put("listen", "127.0.0.1").put("port", socksPort)
                    .put("protocol", "socks").put("settings", JSONObject().put("auth", "password").put("udp", true)
                        .put("accounts", JSONArray().put(JSONObject().put("user", socksUser).put("pass", socksPass))))))
                .put("outbounds", JSONArray().put(outbound))
                .toString()

        /**
         * Asks the system to bind the tile service so it can refresh its state. Any exception is
         * swallowed, so callers get no sign of failure.
         */
        fun requestTileRefresh(context: Context) {
            try {
                TileService.requestListeningState(context, ComponentName(context, VpnTileService::class.java))
            } catch (e: Exception) {
            }
        }

        // Runs the auto-select cascade again from its first step.
        fun restartCascade(activity: MainActivity) {
            // Delegates straight to the activity, passing "network-recovery" as the reason.
            activity.startCascade("network-recovery", false)
        }

        /**
         * Accepts a name of 1..253 chars that starts and ends with a letter or digit, has no "..",
         * and uses only letters, digits, dots and hyphens. For example, "a-b.example" passes,
         * while "-a.com" and "a..com" fail. isLetterOrDigit also admits non-ASCII letters. The
         * length of each label is not checked.
         */
        fun requireValidHostname(host: String, label: String) {
            if (host.length in 1..253) {
                if (Character.isLetterOrDigit(host.first()) && Character.isLetterOrDigit(host.last()) && !host.contains("..")) {
                    if (host.all { Character.isLetterOrDigit(it) || it == '.' || it == '-' }) {
                        return
                    }
                }
            }
            throw IllegalArgumentException("invalid $label")
        }

        /**
         * A missing or null key gives INVALID_APP_ENDPOINT. A non-string value fails earlier, in
         * readServerString, with INVALID_METADATA.
         */
        fun requireAppString(key: String, server: JSONObject): String {
            return readServerString(key, server) ?: rejectServer(ServerRejectReason.INVALID_APP_ENDPOINT)
        }

        /**
         * Missing, null and non-string values all give INVALID_XHTTP. The string is returned
         * untrimmed, and an empty string passes this check.
         */
        fun requireXhttpString(key: String, section: JSONObject): String {
            val error = ConfigError.INVALID_XHTTP
            if (!section.has(key) || section.isNull(key)) {
                throw ConfigRejectedException(error)
            }
            return section.opt(key) as? String ?: throw ConfigRejectedException(error)
        }

        /**
         * A non-string or blank uid gives null. Otherwise the uid comes back trimmed, so " s1 "
         * becomes "s1".
         */
        fun serverUid(server: JSONObject): String? {
            val uid = server.opt("uid") as? String ?: return null
            val trimmed = uid.trim()
            return if (trimmed.isNotEmpty()) trimmed else null
        }

        /**
         * Job id 7301 is shared with cancelWakeJob. The job runs periodically every 900000 ms,
         * which is 15 minutes, and needs any network. Scheduling again under the same id replaces
         * the earlier job, and failures are only logged.
         */
        fun scheduleWakeJob(context: Context) {
            try {
                val scheduler = context.getSystemService("jobscheduler") as JobScheduler
                val result = scheduler.schedule(
                    JobInfo.Builder(7301, ComponentName(context, WakeJobService::class.java))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(900000L).build()
                )
                VpnLogger.info("WakeJobService scheduled: result=$result")
            } catch (e: Exception) {
                VpnLogger.warn("WakeJobService schedule failed: " + e.message)
            }
        }

        // SHA-256 of the canonical JSON form, as lowercase hex.
        fun configHash(config: JSONObject): String {
            // The hash is taken over canonicalJson, so two documents that differ only in key order
            // or whitespace get the same hash. The 32 digest bytes become 64 hex characters.
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = canonicalJson(config).toByteArray(Charsets.UTF_8)
            val hash = digest.digest(bytes)
            return hash.joinToString("") { "%02x".format(it) }
        }

        /**
         * An absent section or key gives an empty set. A non-array value or a non-string element
         * gives INVALID_WHITELIST. Entries are trimmed, blanks are dropped and duplicates
         * collapse, so [" a ", "", "a"] becomes {"a"}.
         */
        fun readStringSet(key: String, section: JSONObject?): Set<String> {
            if (section != null && section.has(key)) {
                val array = section.opt(key) as? JSONArray ?: throw ConfigRejectedException(ConfigError.INVALID_WHITELIST)
                val values = buildSet {
                    for (index in 0 until array.length()) {
                        val value = array.opt(index) as? String ?: throw ConfigRejectedException(ConfigError.INVALID_WHITELIST)
                        val trimmed = value.trim().takeIf { it.isNotEmpty() }
                        if (trimmed != null) {
                            add(trimmed)
                        }
                    }
                }
                return values.toSet()
            }
            return emptySet()
        }

        // Deterministic JSON serialization: object keys are sorted so equal content yields equal text.
        fun canonicalJson(value: Any?): String {
            // Both Kotlin null and JSONObject.NULL print as null. Keys are sorted by natural
            // String order, arrays keep their order, and no whitespace is emitted. For example,
            // {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}. Values of any other type
            // are written as quoted toString() text.
            if (value == null || value == JSONObject.NULL) {
                return "null"
            }
            return when (value) {
                is JSONObject -> {
                    val keys = buildList<String> {
                        val iterator = value.keys()
                        while (iterator.hasNext()) {
                            add(iterator.next())
                        }
                    }
                    keys.sorted().joinToString(prefix = "{", postfix = "}") { key ->
                        JSONObject.quote(key) + ":" + canonicalJson(value.opt(key))
                    }
                }
                is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") { index ->
                    canonicalJson(value.opt(index))
                }
                is String -> JSONObject.quote(value)
                is Boolean -> value.toString()
                is Number -> JSONObject.numberToString(value)
                else -> JSONObject.quote(value.toString())
            }
        }

        /**
         * Checks an already normalized app server and returns nothing. The host is required, and
         * the port follows the same integral 1..65535 rule as xhttp, defaulting to 443. Values are
         * trimmed only for checking; parseAppServers stores the object as given. Every failure is
         * INVALID_APP_ENDPOINT, apart from non-string fields, which are INVALID_METADATA.
         */
        fun validateAppServer(server: JSONObject) {
            val host = requireAppString("host", server).trim()
            val port = when (val raw = if (server.has("port")) server.opt("port") else 443) {
                is Byte -> raw.toInt()
                is Short -> raw.toInt()
                is Int -> raw
                is Long -> if (raw in 1L..65535L) raw.toInt() else rejectServer(ServerRejectReason.INVALID_APP_ENDPOINT)
                else -> rejectServer(ServerRejectReason.INVALID_APP_ENDPOINT)
            }
            if (port !in 1..65535) {
                rejectServer(ServerRejectReason.INVALID_APP_ENDPOINT)
            }
            // An empty transport combined with security "reality" (any case) is treated as
            // reality. An explicit transport is kept even when security says otherwise.
            var transport = (readServerString("transport", server) ?: "").trim()
            val security = (readServerString("security", server) ?: "").trim()
            if (transport.isEmpty() && security.equals("reality", ignoreCase = true)) {
                transport = "reality"
            }
            // Only the three listed transports are accepted. Each branch below then requires the
            // fields of that transport to be present and non-blank.
            if (host.isEmpty() || transport !in setOf("reality", "hysteria2", "")) {
                rejectServer(ServerRejectReason.INVALID_APP_ENDPOINT)
            }
            when (transport) {
                "reality" -> if (requireAppString("", server).isBlank() || requireAppString("", server).isBlank()) {
                    rejectServer(ServerRejectReason.INVALID_APP_ENDPOINT)
                }
                "" -> if (requireAppString("", server).isBlank() || !requireAppString("path", server).startsWith("/")) {
                    rejectServer(ServerRejectReason.INVALID_APP_ENDPOINT)
                }
                "hysteria2" -> if (requireAppString("", server).isBlank()) {
                    rejectServer(ServerRejectReason.INVALID_APP_ENDPOINT)
                }
            }
            if (port !in 1..65535) {
                rejectServer(ServerRejectReason.INVALID_APP_ENDPOINT)
            }
        }

        /**
         * Same type/TYPE rule as normalizeType, but it throws SnapshotRejectedException for the
         * submarine path. Values that differ only in case, such as "Dual" and "dual", do not
         * conflict.
         */
        fun checkTypeConflict(server: JSONObject) {
            val type = readSnapshotString("type", server)?.trim()
            val upperType = readSnapshotString("TYPE", server)?.trim()
            if (type != null && upperType != null && !type.equals(upperType, ignoreCase = true)) {
                rejectSnapshot(ServerRejectReason.TYPE_CONFLICT)
            }
        }

        /**
         * Logs the source, the route, the first 12 hex chars of the hash and the quarantine count.
         * Any Throwable is swallowed, so logging cannot break acceptance.
         */
        fun logAccepted(config: AcceptedConfig) {
            try {
                VpnLogger.info(
                    "Config accepted: source=" + config.source + " route=" + config.route + " hash=" + config.configSha256.take(12) +
                        " quarantine=" + config.quarantinedItems.size
                )
            } catch (e: Throwable) {
            }
        }

        /**
         * Cancels job 7301, the same id scheduleWakeJob uses. Errors are ignored without a log
         * line.
         */
        fun cancelWakeJob(context: Context) {
            try {
                val scheduler = context.getSystemService("jobscheduler") as JobScheduler
                scheduler.cancel(7301)
                VpnLogger.info("WakeJobService cancelled")
            } catch (e: Exception) {
            }
        }

        /**
         * Reverse of serializeSnapshot, going through the full item validation with index 0, so an
         * item without a uid comes back as "submarine-0". Blank input, bad JSON or a rejected item
         * all give null.
         */
        fun parseSnapshot(json: String): SubmarineSnapshot? {
            if (!json.isBlank()) {
                try {
                    val parsed = parseSubmarineServer(JSONObject(json), 0) as? AcceptedOutcome
                    if (parsed != null) {
                        return parsed.profile
                    }
                } catch (e: Throwable) {
                }
            }
            return null
        }

        /**
         * Writes uid, name, autoselect and the fields of the variant, then outputs canonical JSON,
         * so equal snapshots give identical strings. For a dual profile, uplink_pad is always
         * written as false. Any profile that is neither variant throws
         * NoWhenBranchMatchedException.
         */
        fun serializeSnapshot(snapshot: SubmarineSnapshot): String {
            val json = JSONObject().put("uid", snapshot.uid).put("name", snapshot.name).put("autoselect", snapshot.autoselect)
            when (val endpoint = snapshot.profile) {
                is LegacyEndpoint -> {
                    json.put("domain", endpoint.domain).put("", endpoint.optionEnabled)
                    val forcedIp = endpoint.forcedIp
                    if (forcedIp != null) {
                        json.put("forced_ip", forcedIp)
                    }
                }
                is DualEndpoint -> {
                    val dual = endpoint.config
                    val upload = dual.upload
                    val download = dual.download
                    json.put(
                        "dual",
                        JSONObject().put("version", dual.version)
                            .put("upload", JSONObject().put("", upload.host).put("", upload.address))
                            .put("download", JSONObject().put("", download.host).put("", download.address))
                            .put("path", dual.path).put("min_post_interval_ms", dual.minPostIntervalMs)
                            .put("uplink_pad", false).put("downlink_resume", dual.downlinkResume)
                    )
                }
                else -> throw NoWhenBranchMatchedException()
            }
            return canonicalJson(json)
        }

        /**
         * A failed result carries no HTTP status and the time elapsed since startedAt.
         */
        fun probeFailure(stage: String, detail: String, startedAt: Long): StageResult {
            return StageResult(false, stage, null, System.currentTimeMillis() - startedAt, detail)
        }

        /**
         * Double-checked creation. The fast path reads the volatile field without locking, and the
         * second check under lock stops a racing caller from building another repository. VpnPrefs
         * is initialized before ConfigStore receives its prefs. Only the application context is
         * passed on. source matters only on the call that creates the instance; later calls ignore
         * it.
         */
        fun getInstance(context: Context, source: String): ConfigRepository {
            val existing = instance
            if (existing != null) {
                return existing
            }
            synchronized(lock) {
                var created = instance
                if (created == null) {
                    VpnPrefs.initialize(context.applicationContext)
                    val client = RelayApiClient(NetworkClient(context.applicationContext, 3))
                    created = ConfigRepository(client, source, ConfigStore(VpnPrefs.prefs))
                    instance = created
                }
                return created
            }
        }

        // Sends one HTTPS request through the local SOCKS proxy and reports whether the status is in the expected range.
        fun runTunnelProbe(host: String, path: String, method: String, timeoutMs: Int, maxBytes: Int, expectedStatus: IntRange): StageResult {
            // Every path returns a StageResult and logs it first. The stage names where the probe
            // stopped: config, a SOCKS stage, tls, http or exception.
            val startedAt = System.currentTimeMillis()
            val socksPort = MyVpnService.activeSocksPort
            val socksUser = MyVpnService.activeSocksUser
            val socksPass = MyVpnService.activeSocksPass
            // A port of 0 or less means no active tunnel inbound, so the probe stops before
            // opening a socket.
            if (socksPort <= 0) {
                val result = probeFailure("config", "invalid SOCKS port: $socksPort", startedAt)
                logProbe(result)
                return result
            }
            // socketRef lets the watchdog thread close the socket from outside. finished keeps it
            // from closing one whose probe has already ended.
            val socketRef = AtomicReference<Socket?>(null)
            val finished = AtomicBoolean(false)
            // Closes the socket if the probe is still running when the timeout passes.
            val watchdog = Thread {
                try {
                    Thread.sleep(timeoutMs.toLong())
                } catch (e: InterruptedException) {
                    return@Thread
                }
                if (!finished.get()) {
                    try {
                        socketRef.get()?.close()
                    } catch (e: Exception) {
                    }
                }
            }
            // Daemon, so a sleeping watchdog never keeps the process alive. The finally block
            // interrupts it, and it then returns without closing anything.
            watchdog.isDaemon = true
            watchdog.name = "socks-probe-watchdog"
            watchdog.start()
            try {
                return Socket().use { socket ->
                    socketRef.set(socket)
                    // soTimeout bounds each single read. A slow trickle of bytes could still
                    // outlast timeoutMs overall, and the watchdog covers that case by closing the
                    // socket.
                    socket.soTimeout = timeoutMs
                    socket.connect(InetSocketAddress("", socksPort), timeoutMs)
                    socksHandshake(
                        BufferedInputStream(socket.getInputStream()),
                        BufferedOutputStream(socket.getOutputStream()), host, socksUser, socksPass
                    )
                    val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                    // TLS is layered over the already tunnelled socket. autoClose is true, so
                    // closing tls also closes the plain socket. host supplies the SNI.
                    val tls = factory.createSocket(socket, host, 443, true) as SSLSocket
                    tls.soTimeout = timeoutMs
                    tls.useClientMode = true
                    tls.startHandshake()
                    // startHandshake checks the certificate chain but not the name. The default
                    // HTTPS verifier is applied here so a valid certificate for another host is
                    // refused.
                    val verified = HttpsURLConnection.getDefaultHostnameVerifier().verify(host, tls.session)
                    if (!verified) {
                        try {
                            tls.close()
                        } catch (e: Exception) {
                        }
                        val result = probeFailure("tls", "hostname verification failed for $host", startedAt)
                        logProbe(result)
                        return result
                    }
                    tls.use {
                        // Adds a leading slash when missing, so "health" becomes "/health".
                        val requestPath = if (!path.startsWith("/")) "/$path" else path
                        val request = method.uppercase(Locale.ROOT) + " " + requestPath + " HTTP/1.1\r\nHost: " + host +
                            "\r\nUser-Agent: VPNR-Android-TunnelProbe\r\nAccept: */*\r\nConnection: close\r\n\r\n"
                        val output = BufferedOutputStream(tls.getOutputStream())
                        output.write(request.toByteArray(Charsets.US_ASCII))
                        output.flush()
                        val input = tls.getInputStream()
                        // maxBytes below 1 is raised to 1. The buffer's initial capacity is capped
                        // at 8192 no matter how large the limit is.
                        val limit = if (maxBytes < 1) 1 else maxBytes
                        val response = ByteArrayOutputStream(minOf(limit, 8192))
                        val buffer = ByteArray(4096)
                        try {
                            while (response.size() < limit) {
                                // Each read asks for at most the remaining room, so the total
                                // never passes the limit. With a limit of 5000, the first read
                                // takes up to 4096 bytes and the next up to 904.
                                val read = input.read(buffer, 0, minOf(4096, limit - response.size()))
                                if (read < 0) {
                                    break
                                }
                                response.write(buffer, 0, read)
                            }
                        } catch (e: SocketTimeoutException) {
                            // A timeout after some data has arrived still counts as a response.
                            if (response.size() == 0) {
                                throw e
                            }
                        }
                        val bytes = response.toByteArray()
                        // ISO-8859-1 maps each byte to one char, so any response bytes decode
                        // without error before the status line is parsed.
                        val status = parseHttpStatus(String(bytes, Charsets.ISO_8859_1))
                        // Success needs a parsed status that lies inside expectedStatus; a missing
                        // status always fails.
                        val success = status != null && status in expectedStatus
                        val detail = if (status == null) "missing HTTP status, bytes=${bytes.size}" else "HTTP $status, bytes=${bytes.size}"
                        val result = StageResult(success, "http", status, System.currentTimeMillis() - startedAt, detail)
                        logProbe(result)
                        result
                    }
                }
            } catch (e: ServerConfigException) {
                // The stage code of the SOCKS error becomes the result's stage. A null code
                // becomes an empty stage, and a null message is replaced by the class name.
                val result = probeFailure(e.code.orEmpty(), e.message ?: ServerConfigException::class.java.simpleName, startedAt)
                logProbe(result)
                return result
            } catch (e: Exception) {
                val result = probeFailure("exception", e.javaClass.simpleName + ": " + (e.message ?: "no message"), startedAt)
                logProbe(result)
                return result
            } finally {
                // Runs on every path, including early returns, so the watchdog is woken and exits
                // instead of closing a later socket.
                finished.set(true)
                watchdog.interrupt()
            }
        }

        // Short HMAC-SHA256 fingerprint of the device's Android ID.
        fun deviceIdHash(context: Context): String {
            // A missing Android ID is hashed as empty text. HMAC-SHA256 with the key fixed in this
            // method yields 32 bytes, which become 64 hex characters; only the first 16
            // characters, or 8 bytes, are kept.
            val androidId = Settings.Secure.getString(context.contentResolver, "android_id") ?: ""
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec("HMAC_SALT_PLACEHOLDER".toByteArray(Charsets.UTF_8), "HmacSHA256"))
            val digest = mac.doFinal(androidId.toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "%02x".format(it) }.take(16)
        }

        // Returns a copy of the server object with "type" filled from "TYPE" when only the latter is present.
        fun normalizeType(server: JSONObject): JSONObject {
            // The copy is made by re-parsing toString(), so the caller's object is never changed.
            // "type" wins when both keys agree. When only "TYPE" is present, its trimmed value is
            // copied into "type", and "TYPE" is kept as well.
            val copy = JSONObject(server.toString())
            val type = readServerString("type", copy)?.trim()
            val upperType = readServerString("TYPE", copy)?.trim()
            if (type != null && upperType != null && !type.equals(upperType, ignoreCase = true)) {
                rejectServer(ServerRejectReason.TYPE_CONFLICT)
            }
            if (type == null && upperType != null) {
                copy.put("type", upperType)
            }
            return copy
        }

        /**
         * A missing key gives null. A present value that is not an array, JSON null included,
         * gives WRONG_SECTION_TYPE and rejects the root.
         */
        fun optionalArray(key: String, root: JSONObject): JSONArray? {
            if (!root.has(key)) {
                return null
            }
            return root.opt(key) as? JSONArray ?: throw ConfigRejectedException(ConfigError.WRONG_SECTION_TYPE)
        }

        /**
         * A missing or null value gives null. A non-boolean, including the string "true", gives
         * INVALID_METADATA.
         */
        fun readSnapshotBoolean(key: String, server: JSONObject): Boolean? {
            if (server.has(key) && !server.isNull(key)) {
                return server.opt(key) as? Boolean ?: rejectSnapshot(ServerRejectReason.INVALID_METADATA)
            }
            return null
        }

        /**
         * Unlike readSnapshotBoolean, an explicit JSON null is not skipped here; it fails the cast
         * and rejects the root with INVALID_WHITELIST.
         */
        fun readEnabledDefault(section: JSONObject?): Boolean? {
            if (section != null && section.has("enabled_default")) {
                return section.opt("enabled_default") as? Boolean ?: throw ConfigRejectedException(ConfigError.INVALID_WHITELIST)
            }
            return null
        }

        /**
         * A missing or null value gives null, and a non-string value gives INVALID_METADATA as
         * ServerRejectedException. readSnapshotString below applies the same rule for the
         * submarine path.
         */
        fun readServerString(key: String, server: JSONObject): String? {
            if (server.has(key) && !server.isNull(key)) {
                return server.opt(key) as? String ?: rejectServer(ServerRejectReason.INVALID_METADATA)
            }
            return null
        }

        fun readSnapshotString(key: String, server: JSONObject): String? {
            if (server.has(key) && !server.isNull(key)) {
                return server.opt(key) as? String ?: rejectSnapshot(ServerRejectReason.INVALID_METADATA)
            }
            return null
        }

        // Accepts an object or a string of object members (braces optional, trailing commas dropped).
        fun parseObfs(value: Any?): ObfsSettings {
            // A string such as "\"a\":1," loses its trailing comma and gets braces, giving
            // {"a":1}. The result is stored in canonical form. Malformed text throws
            // JSONException, and other value types throw IllegalArgumentException; parseConfig
            // turns both into INVALID_OBFS.
            if (value == null || value === JSONObject.NULL) {
                return ObfsSettings("{}")
            }
            val json = when (value) {
                is JSONObject -> value
                is String -> {
                    val text = value.trim().trimEnd(',')
                    if (text.isEmpty()) {
                        JSONObject()
                    } else if (text.startsWith("{")) {
                        JSONObject(text)
                    } else {
                        JSONObject("{$text}")
                    }
                }
                else -> throw IllegalArgumentException("INVALID_OBFS_TYPE")
            }
            return ObfsSettings(canonicalJson(json))
        }

        /**
         * Non-object items are quarantined with a null uid. The uid is read from the original item
         * before normalization, so a rejected item still carries it. Only ServerRejectedException
         * is caught here; anything else propagates to parseConfig, which maps it to
         * MALFORMED_ROOT.
         */
        fun parseAppServers(servers: JSONArray?, quarantine: ArrayList<QuarantinedConfigItem>): JSONArray {
            val accepted = JSONArray()
            if (servers != null) {
                for (index in 0 until servers.length()) {
                    val item = servers.optJSONObject(index)
                    if (item == null) {
                        quarantine.add(QuarantinedConfigItem(null, "app_servers", ServerRejectReason.ITEM_NOT_OBJECT))
                    } else {
                        val uid = serverUid(item)
                        try {
                            val normalized = normalizeType(item)
                            validateAppServer(normalized)
                            accepted.put(normalized)
                        } catch (e: ServerRejectedException) {
                            quarantine.add(QuarantinedConfigItem(uid, "app_servers", e.reason))
                        }
                    }
                }
            }
            return accepted
        }

        /**
         * A domain that is missing or not a string gives INVALID_LEGACY, not INVALID_METADATA. The
         * domain is trimmed and lowercased before hostPattern is applied. A blank forced_ip counts
         * as absent, and a missing boolean option defaults to false.
         */
        fun parseLegacy(server: JSONObject): LegacyEndpoint {
            val domain = (server.opt("domain") as? String)?.trim()?.lowercase(Locale.ROOT)
                ?: rejectSnapshot(ServerRejectReason.INVALID_LEGACY)
            if (!ServerValidation.hostPattern.matches(domain)) {
                rejectSnapshot(ServerRejectReason.INVALID_LEGACY)
            }
            val forcedIp = readSnapshotString("forced_ip", server)?.trim()?.takeIf { it.isNotEmpty() }
            if (forcedIp != null && !ServerValidation.ipPattern.matches(forcedIp)) {
                rejectSnapshot(ServerRejectReason.INVALID_LEGACY)
            }
            val optionEnabled = readSnapshotBoolean("", server) ?: false
            return LegacyEndpoint(domain, forcedIp, optionEnabled)
        }

        /**
         * Returns RootRejected for document-level faults and Accepted with the quarantine
         * otherwise. A fault in a single item never rejects the root.
         */
        fun parseConfig(json: String): ValidationResult {
            val root: JSONObject
            try {
                // Reads exactly one JSON value. "[]" gives ROOT_NOT_OBJECT.
                val tokener = JSONTokener(json)
                val value = tokener.nextValue()
                if (value !is JSONObject) {
                    return RootRejected(ConfigError.ROOT_NOT_OBJECT)
                }
                // Trailing content after the root object makes the document malformed.
                if (tokener.nextClean() != '\u0000') {
                    return RootRejected(ConfigError.MALFORMED_ROOT)
                }
                root = value
            } catch (e: Throwable) {
                return RootRejected(ConfigError.MALFORMED_ROOT)
            }
            return try {
                // The hash covers the whole root as received, including items that will later be
                // quarantined.
                val hash = configHash(root)
                val xhttpSection = if (!root.has("")) {
                    null
                } else {
                    root.opt("") as? JSONObject ?: throw ConfigRejectedException(ConfigError.WRONG_SECTION_TYPE)
                }
                val xhttp = parseXhttp(xhttpSection)
                val quarantine = ArrayList<QuarantinedConfigItem>()
                val appServers = parseAppServers(optionalArray("app_servers", root), quarantine)
                val (submarineServers, snapshots) = parseSubmarineServers(optionalArray("submarine_servers", root), quarantine)
                // Quarantined items do not count. If every submarine server is rejected and there
                // is no xhttp section and no app server, the root is rejected.
                if (xhttp == null && appServers.length() == 0 && submarineServers.length() == 0) {
                    throw ConfigRejectedException(ConfigError.NO_USABLE_ENDPOINTS)
                }
                // The cascade only has to be an array; its entries are stored as canonical text
                // without further checks.
                val cascade = optionalArray("autoselect_cascade", root) ?: JSONArray()
                val whitelist = if (!root.has("whitelist")) {
                    null
                } else {
                    root.opt("whitelist") as? JSONObject ?: throw ConfigRejectedException(ConfigError.WRONG_SECTION_TYPE)
                }
                val apps = readStringSet("apps", whitelist)
                val domains = readStringSet("domains", whitelist)
                val enabledDefault = readEnabledDefault(whitelist)
                val obfs = try {
                    parseObfs(if (root.has("submarine_obfs")) root.opt("submarine_obfs") else null)
                } catch (e: Throwable) {
                    throw ConfigRejectedException(ConfigError.INVALID_OBFS)
                }
                // Pins are optional and trimmed, and the host pin is lowercased. A pin of the
                // wrong JSON type throws ServerRejectedException, which falls to the generic catch
                // and gives MALFORMED_ROOT rather than INVALID_PIN.
                val pinIp = (readServerString("submarine_pin_ip", root) ?: "").trim()
                val pinHost = (readServerString("submarine_pin_host", root) ?: "").trim().lowercase(Locale.ROOT)
                if (pinIp.isNotEmpty() && !ServerValidation.ipPattern.matches(pinIp)) {
                    throw ConfigRejectedException(ConfigError.INVALID_PIN)
                }
                if (pinHost.isNotEmpty() && !ServerValidation.hostPattern.matches(pinHost)) {
                    throw ConfigRejectedException(ConfigError.INVALID_PIN)
                }
                // One immutable copy of the quarantine goes into both the snapshot and the result,
                // so later changes to the working list cannot change either.
                val quarantineList = quarantine.toList()
                val config = ConfigSnapshot(
                    canonicalJson(root), hash, xhttp, canonicalJson(appServers), canonicalJson(submarineServers),
                    snapshots.toList(), quarantineList, canonicalJson(cascade), obfs.json, pinIp, pinHost, apps, domains,
                    enabledDefault
                )
                Accepted(config, quarantineList)
            } catch (e: ConfigRejectedException) {
                RootRejected(e.error)
            } catch (e: Throwable) {
                RootRejected(ConfigError.MALFORMED_ROOT)
            }
        }

        /**
         * A uid that is not a string is ignored rather than rejected, and the fallback is
         * "submarine-<index>". name falls back to the fixed default text and autoselect to true. A
         * "dual" key selects the dual parser; otherwise the item is parsed as legacy. Unexpected
         * exceptions are reported as INVALID_METADATA with whatever uid was read.
         */
        fun parseSubmarineServer(server: JSONObject, index: Int): ConfigOutcome {
            val uid = (server.opt("uid") as? String)?.trim()?.takeIf { it.isNotEmpty() }
            return try {
                checkTypeConflict(server)
                val name = readSnapshotString("name", server)?.trim()?.takeIf { it.isNotEmpty() }
                    ?: "\u041f\u043e\u0434\u0432\u043e\u0434\u043d\u0430\u044f \u043b\u043e\u0434\u043a\u0430"
                val autoselect = readSnapshotBoolean("autoselect", server) ?: true
                val endpoint: TunnelConfigs = if (server.has("dual")) DualEndpoint(ServerValidation.parseDual(server)) else parseLegacy(server)
                AcceptedOutcome(SubmarineSnapshot(uid ?: "submarine-$index", name, autoselect, endpoint))
            } catch (e: SnapshotRejectedException) {
                Rejected(uid, e.reason)
            } catch (e: Throwable) {
                Rejected(uid, ServerRejectReason.INVALID_METADATA)
            }
        }

        // Bounds a log payload to 98304 UTF-8 bytes. A payload within the budget is returned unchanged;
        // otherwise the result holds the leading lines that fit a small budget, a section with the latest
        // lines that contain a diagnostic marker, the latest general tail (whole lines only), and a
        // closing `=== CLIENT_BOUNDED_UPLOAD` marker with the original UTF-8 size.
        fun boundLogPayload(payload: String): String {
            // Sections keep 9830, 65536 and 21914 bytes of lines, which add up to 97280. That
            // leaves 1024 bytes of the budget for the two headers and the closing marker.
            val budget = 98304
            if (payload.toByteArray(Charsets.UTF_8).size <= budget) return payload
            val firstLines = ArrayList<RetainedLine>()
            var firstBytes = 0
            val tail = ArrayDeque<RetainedLine>()
            var tailBytes = 0
            val diagnostics = ArrayDeque<RetainedLine>()
            var diagnosticsBytes = 0
            for (line in payload.lineSequence()) {
                // Each line costs its UTF-8 size plus 1 for the "\n" that appendLines writes back.
                // Any "\r\n" or "\r" ending is written back as "\n".
                val retained = RetainedLine(line, line.toByteArray(Charsets.UTF_8).size + 1)
                // Tested line by line, so a line too large to fit is skipped while a later short
                // line can still enter. The same line may also appear in the diagnostics and tail
                // sections.
                if (firstBytes + retained.bytes <= 9830) {
                    firstLines.add(retained)
                    firstBytes += retained.bytes
                }
                if (noiseMarkers.any { marker -> line.contains(marker) }) {
                    diagnosticsBytes = addBounded(diagnostics, diagnosticsBytes, 65536, retained)
                }
                tailBytes = addBounded(tail, tailBytes, 21914, retained)
            }
            val bounded = buildString(budget) {
                appendLines(firstLines)
                appendLine("=== PRIORITY CALL DIAGNOSTICS (LATEST) ===")
                appendLines(diagnostics)
                appendLine("=== GENERAL LOG TAIL (LATEST) ===")
                appendLines(tail)
            }
            val marker = "=== CLIENT_BOUNDED_UPLOAD raw_utf8_bytes=${payload.toByteArray(Charsets.UTF_8).size} max_utf8_bytes=$budget ===\n"
            val result = bounded + marker
            // Throws IllegalStateException if the assembled text is over the budget.
            check(result.toByteArray(Charsets.UTF_8).size <= budget) { "bounded log payload exceeded budget" }
            return result
        }

        // Appends a line, dropping the oldest lines until the total fits; lines larger than the limit are skipped.
        fun addBounded(target: ArrayDeque<RetainedLine>, currentBytes: Int, maximumBytes: Int, line: RetainedLine): Int {
            // Returns the new byte total. For example, with a limit of 100 and held lines of 50
            // and 40 (total 90), adding 30 drops the 50-byte line and returns 70. A line larger
            // than the limit is ignored and the total is returned unchanged.
            if (maximumBytes <= 0 || line.bytes > maximumBytes) return currentBytes
            var bytes = currentBytes + line.bytes
            while (bytes > maximumBytes && target.isNotEmpty()) bytes -= target.removeFirst().bytes
            target.add(line)
            return bytes
        }

        /**
         * Writes each line followed by "\n", which matches the +1 each RetainedLine counts.
         */
        fun StringBuilder.appendLines(lines: Collection<RetainedLine>) {
            lines.forEach { appendLine(it.value) }
        }
    }
}
