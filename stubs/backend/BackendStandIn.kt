// Stands in for the backend API server that RelayApiClient reaches through its relays (the real
// one cannot be had). A small in-memory HTTPS/1.1 server (JDK only); every answer is computed from
// its state and the request. Devices are unpaid until a test's own call (markPaid) says
// otherwise; a payment never completes by itself.
package backend

import app.vpn.ConfigCipher
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.ExtendedSSLSession
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext

/**
 * Start with [start] (port 0 picks a free one); point the app at it with the system properties
 * api.dial.host=127.0.0.1 and api.dial.port=<port>, and let the run trust stubs/backend/backend-trust.p12
 * (javax.net.ssl.trustStore, password changeit). The certificate names the routes' TLS hosts.
 */
class BackendStandIn(private val keyStorePath: String = "stubs/backend/backend.p12") {
    class User(val id: Long, val name: String) {
        val refCode = "r$id"
        var referralsTotal = 0
        var referralsSuccess = 0
        var bonusGb = 0
        var bonusDays = 0
        var cashbackPercent = 0f
    }

    class Device(val id: Int, val hwid: String) {
        var model = ""
        var osVersion = ""
        var name = ""
        var userId: Long? = null
        var paidUntil = 0L
        var paidGb = 0f
        var usedBytes = 0L
        var lastTrafficTotal = 0L
        var blocked = false
        val uuid = UUID.randomUUID().toString()
        // Friend devices: the owner that asked (pending) or granted access, the limit and token.
        var pendingOwner: String? = null
        var ownerHwid: String? = null
        var limitGb = 0f
        var friendToken: String? = null
    }

    class Message(
        val id: Int, val title: String, val body: String, val display: String, val showPopup: Boolean,
        val severity: String, val priority: Int, val url: String?, val urlLabel: String?, val buttons: String,
        val snoozeDays: Int, val createdAt: String,
    )

    class Tariff(val sku: String, val title: String, val price: Int, val days: Int, val gb: Int, val badge: String)
    class BindCode(val hwid: String, val expiresAt: Long)
    /** A stored upload (logs, ticket, heartbeat): the X-HWID it came with and its body text. */
    class Stored(val hwid: String, val body: String)
    /** What the server saw of a request: SNI name, Host header and X-HWID. */
    class Seen(val method: String, val path: String, val sni: String?, val host: String?, val hwid: String?)

    private var server: HttpsServer? = null
    private var executor: ExecutorService? = null
    private val random = SecureRandom()
    private val users = mutableListOf<User>()
    private val devices = mutableListOf<Device>()
    private val messageStates = HashMap<String, HashMap<Int, Pair<String, String?>>>()
    private val bindCodes = HashMap<String, BindCode>()
    private val authAccounts = HashMap<String, User>()
    private var failCount = 0
    private var failCode = 503

    val logs = CopyOnWriteArrayList<Stored>()
    val tickets = CopyOnWriteArrayList<Stored>()
    val heartbeats = CopyOnWriteArrayList<Stored>()
    val requests = CopyOnWriteArrayList<Seen>()
    val messages = CopyOnWriteArrayList<Message>()
    val tariffs = CopyOnWriteArrayList(
        listOf(
            Tariff("month", "Месяц", 199, 30, 100, ""),
            Tariff("year", "Год", 1490, 365, 1200, "-40%"),
        )
    )

    /** Plain config JSON, served encrypted at /vpnr_config2.enc; null answers 404. */
    @Volatile var configJson: String? = null
    @Volatile var latestVersion = 308
    @Volatile var changelog = ""
    @Volatile var forcedUpdate = false
    @Volatile var apk: ByteArray? = null
    /** Banner config: marquee text (null: none), its font size and colours, and notifications (title to body). */
    @Volatile var marqueeText: String? = null
    @Volatile var marqueeFontSize = 14
    @Volatile var marqueeTextColor = "#FFFFFF"
    @Volatile var marqueeBgColor = "#333333"
    val notifications = CopyOnWriteArrayList<Pair<String, String>>()
    /** Bodies of at least this many bytes go out chunked, smaller ones with Content-Length. */
    @Volatile var chunkedFrom = 4096

    fun start(port: Int = 0): Int {
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(keyStorePath).use { keyStore.load(it, "changeit".toCharArray()) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, "changeit".toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.httpsConfigurator = HttpsConfigurator(tls)
        executor = Executors.newCachedThreadPool()
        s.executor = executor
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    // ---- Calls for tests and the start command ----

    /** Links a device to a (new or existing) user, as the Telegram bot does outside the app. */
    @Synchronized fun linkDevice(hwid: String, username: String): Long {
        val user = users.find { it.name == username } ?: User(users.size + 1L, username).also { users += it }
        device(hwid).userId = user.id
        return user.id
    }

    /** Unlinks a device from its user, as the bot does outside the app. */
    @Synchronized fun unlinkDevice(hwid: String) { device(hwid).userId = null }

    /** Marks a device paid for [days] days with [gb] GB; only tests call this. */
    @Synchronized fun markPaid(hwid: String, days: Int = 30, gb: Float = 100f) {
        val d = device(hwid)
        d.paidUntil = maxOf(d.paidUntil, System.currentTimeMillis()) + days * 86_400_000L
        d.paidGb += gb
    }

    /** The code a second device (hwid) shows for the phone to scan; valid for [ttlMillis]. */
    @Synchronized fun issueBindCode(hwid: String, ttlMillis: Long = 600_000L): String {
        device(hwid)
        val code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000))
        bindCodes[code] = BindCode(hwid, System.currentTimeMillis() + ttlMillis)
        return code
    }

    /** A friend device asks the owner's device for access; returns the friend's device id. */
    @Synchronized fun requestFriend(ownerHwid: String, friendHwid: String, model: String = ""): Int {
        val f = device(friendHwid)
        f.pendingOwner = ownerHwid
        if (model.isNotEmpty()) f.model = model
        return f.id
    }

    /** The token friend-setup made for a friend device (the /sub2/<token> link), if any. */
    @Synchronized fun friendToken(friendDeviceId: Int): String? = devices.find { it.id == friendDeviceId }?.friendToken

    /** Counts traffic against a device, as the relays would. */
    @Synchronized fun addUsage(hwid: String, bytes: Long) { device(hwid).usedBytes += bytes }

    /** A VK or Google account the sign-in stand-in would hand back as [code]. */
    @Synchronized fun registerAuthAccount(provider: String, code: String, name: String): Long {
        val user = User(users.size + 1L, name).also { users += it }
        authAccounts["$provider:$code"] = user
        return user.id
    }

    @Synchronized fun addMessage(
        title: String, body: String, display: String = "popup", showPopup: Boolean = true, severity: String = "info",
        priority: Int = 0, url: String? = null, urlLabel: String? = null, buttons: String = "ok", snoozeDays: Int = 1,
    ): Int {
        val m = Message(messages.size + 1, title, body, display, showPopup, severity, priority, url, urlLabel, buttons,
            snoozeDays, Instant.now().toString())
        messages += m
        return m.id
    }

    @Synchronized fun messageState(device: String, id: Int): String = messageStates[device]?.get(id)?.first ?: "new"
    @Synchronized fun deviceOf(hwid: String): Device? = devices.find { it.hwid == hwid }
    @Synchronized fun userOf(hwid: String): User? = deviceOf(hwid)?.userId?.let { id -> users.find { it.id == id } }

    /** The next [count] requests are answered with [code] (e.g. 503 as a failing relay). */
    @Synchronized fun failNext(count: Int, code: Int = 503) { failCount = count; failCode = code }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes()
            // Some TLS providers (Robolectric's Conscrypt) do not report the requested names: null then.
            val sni = runCatching { ((ex as HttpsExchange).sslSession as? ExtendedSSLSession)?.requestedServerNames }.getOrNull()
                ?.filterIsInstance<SNIHostName>()?.firstOrNull()?.asciiName
            val hwid = ex.requestHeaders.getFirst("X-HWID")
            requests += Seen(ex.requestMethod, ex.requestURI.rawPath, sni, ex.requestHeaders.getFirst("Host"), hwid)
            val (code, type, out) = synchronized(this) {
                if (failCount > 0) { failCount--; Triple(failCode, "text/plain", "relay failure".toByteArray()) }
                else route(ex.requestMethod, ex.requestURI.rawPath, query(ex.requestURI.rawQuery), hwid ?: "",
                    String(body, Charsets.UTF_8), ex.requestHeaders.getFirst("Host")?.substringBefore(':') ?: "")
            }
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, if (out.isEmpty()) -1 else if (out.size >= chunkedFrom) 0 else out.size.toLong())
            if (out.isNotEmpty()) ex.responseBody.use { it.write(out) }
        } catch (e: Exception) {
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally {
            ex.close()
        }
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun route(method: String, path: String, q: Map<String, String>, hwid: String, text: String, host: String): Triple<Int, String, ByteArray> {
        val j = if (method == "POST" && text.trimStart().startsWith("{")) (Json(text).value() as? Map<*, *>).orEmpty() else emptyMap<String, Any?>()
        val caller = j["device"] as? String ?: q["device"] ?: hwid
        fun ok(vararg fields: Pair<String, Any?>) = Triple(200, "application/json", Json.write(mapOf(*fields)).toByteArray())
        fun fail(code: Int, error: String) = Triple(code, "application/json", Json.write(mapOf("error" to error)).toByteArray())
        val me = devices.find { it.hwid == caller }
        val myUser = me?.userId
        // Devices of the caller's user plus the friend devices it granted.
        fun mine(id: Any?) = devices.find { it.id == (id as? Number)?.toInt() }
            ?.takeIf { d -> myUser != null && (d.userId == myUser && d.ownerHwid == null || d.ownerHwid == caller) }
        return when {
            method == "GET" && path == "/vpnr_config2.enc" ->
                configJson?.let { Triple(200, "application/octet-stream", encrypt(it).toByteArray()) } ?: fail(404, "no config")
            method == "GET" && path == "/api/apk/link" -> if (me?.userId == null) ok("linked" to false) else linkStatus(me)
            method == "POST" && path == "/api/apk/link" -> {
                val d = device(caller)
                d.model = j["model"] as? String ?: d.model
                d.osVersion = j["os_version"] as? String ?: d.osVersion
                ok("ok" to true, "device_id" to d.id)
            }
            method == "GET" && path == "/api/apk/friend-pending" -> {
                val p = devices.find { it.pendingOwner == caller && it.ownerHwid == null }
                if (myUser == null || p == null) ok("pending" to false) else ok("pending" to true, "device_id" to p.id, "name" to p.model)
            }
            method == "GET" && path == "/api/apk/friend-traffic" -> ok("devices" to devices.filter { it.ownerHwid == caller }.map {
                mapOf("device_id" to it.id, "name" to it.name, "remaining_gb" to maxOf(0f, it.limitGb - gb(it.usedBytes)), "total_gb" to it.limitGb)
            })
            method == "POST" && path == "/api/apk/friend-setup" -> {
                val f = devices.find { it.id == (j["friend_device_id"] as? Number)?.toInt() && (it.pendingOwner == caller || it.ownerHwid == caller) }
                when {
                    myUser == null -> fail(403, "not linked")
                    f == null -> fail(404, "no such request")
                    else -> {
                        f.ownerHwid = caller; f.pendingOwner = null
                        f.name = j["name"] as? String ?: ""
                        f.limitGb = (j["limit_gb"] as? Number)?.toFloat() ?: 0f
                        f.friendToken = f.friendToken ?: token()
                        ok("ok" to true, "device_id" to f.id, "token" to f.friendToken)
                    }
                }
            }
            method == "GET" && path.startsWith("/sub2/") -> {
                val f = devices.find { it.friendToken == path.removePrefix("/sub2/") }
                val owner = f?.ownerHwid?.let { o -> devices.find { it.hwid == o } }
                when {
                    f == null -> fail(404, "unknown token")
                    owner?.userId == null -> fail(410, "link revoked")
                    f.blocked -> fail(403, "blocked")
                    else -> {
                        // Whoever presents the link becomes the friend device.
                        val d = device(hwid.ifEmpty { f.hwid })
                        if (d !== f) {
                            d.ownerHwid = f.ownerHwid; d.limitGb = f.limitGb; d.name = f.name; d.friendToken = f.friendToken
                            f.ownerHwid = null; f.friendToken = null
                        }
                        d.userId = owner.userId
                        Triple(200, "text/plain", "n|${d.name}\nvless://${d.uuid}@$host:443?security=tls&sni=$host#${d.name}\n".toByteArray())
                    }
                }
            }
            // The app races a POST over two relays: a repeated unlink, bind or friend set-up answers as the first did.
            method == "POST" && path == "/api/apk/device/unlink" -> if (me == null) fail(404, "not linked") else {
                me.userId = null; me.ownerHwid = null; me.friendToken = null
                ok("ok" to true)
            }
            method == "POST" && path == "/api/apk/device/rename" -> mine(j["device_id"])?.let {
                it.name = j["name"] as? String ?: it.name
                ok("ok" to true, "device_id" to it.id, "name" to it.name)
            } ?: fail(404, "no such device")
            method == "POST" && path == "/api/apk/device/block" -> mine(j["device_id"])?.let {
                it.blocked = j["blocked"] == true
                ok("ok" to true, "device_id" to it.id, "blocked" to it.blocked)
            } ?: fail(404, "no such device")
            method == "GET" && path == "/api/apk/devices" -> if (myUser == null) fail(403, "not linked") else
                ok("devices" to devices.filter { it.userId == myUser && it.ownerHwid == null || it.ownerHwid == caller }.map {
                    mapOf("id" to it.id, "name" to it.name.ifEmpty { it.model }, "is_current" to (it.hwid == caller),
                        "used_gb" to gb(it.usedBytes), "limit_gb" to if (it.ownerHwid != null) it.limitGb else it.paidGb, "blocked" to it.blocked)
                })
            method == "POST" && path == "/api/apk/logs" -> {
                logs += Stored(hwid, text)
                ok("ok" to true, "id" to logs.size)
            }
            method == "POST" && path == "/api/apk/support-ticket" ->
                if ((j["message"] as? String).isNullOrBlank()) fail(400, "empty message") else {
                    tickets += Stored(hwid, text)
                    ok("ok" to true, "ticket_id" to tickets.size)
                }
            method == "POST" && path == "/api/apk/heartbeat" -> {
                heartbeats += Stored(hwid, text)
                // rx/tx are the app's running totals: count what they grew by (all of it after a reset).
                val total = ((j["rx_bytes"] as? Number)?.toLong() ?: 0L) + ((j["tx_bytes"] as? Number)?.toLong() ?: 0L)
                val d = device(caller)
                d.usedBytes += if (total >= d.lastTrafficTotal) total - d.lastTrafficTotal else total
                d.lastTrafficTotal = total
                ok("ok" to true)
            }
            method == "POST" && path.startsWith("/api/apk/auth/") && path.endsWith("/finalize") -> {
                val provider = path.removePrefix("/api/apk/auth/").removeSuffix("/finalize")
                val user = authAccounts["$provider:${j["code"]}"]
                when {
                    provider != "vk" && provider != "google" -> fail(404, "unknown provider")
                    user == null -> fail(401, "sign-in not confirmed")
                    else -> {
                        device(caller).userId = user.id
                        ok("ok" to true, "owner_user_id" to user.id, "name" to user.name)
                    }
                }
            }
            method == "POST" && path == "/api/apk/bind" -> {
                val codeText = j["code"] as? String ?: ""
                val code = bindCodes[codeText]
                val target = code?.let { c -> devices.find { it.hwid == c.hwid } }
                when {
                    code == null || target == null -> fail(404, "unknown code")
                    code.expiresAt < System.currentTimeMillis() -> fail(410, "code expired")
                    myUser == null -> fail(403, "link this phone first")
                    target.userId != null && target.userId != myUser -> fail(409, "already linked")
                    else -> {
                        target.userId = myUser
                        ok("ok" to true, "device_id" to target.id)
                    }
                }
            }
            method == "GET" && path == "/api/apk/version" ->
                ok("version_code" to latestVersion, "version" to latestVersion, "changelog" to changelog, "forced" to forcedUpdate,
                    "apk_url" to if (apk != null) "/api/apk/download" else "")
            method == "GET" && path == "/api/apk/download" ->
                apk?.let { Triple(200, "application/vnd.android.package-archive", it) } ?: fail(404, "no apk")
            method == "GET" && path == "/api/apk/config" -> ok(
                "marquee" to marqueeText?.let { mapOf("text" to it, "font_size" to marqueeFontSize, "text_color" to marqueeTextColor, "bg_color" to marqueeBgColor) },
                "notifications" to notifications.map { mapOf("title" to it.first, "body" to it.second) },
            )
            method == "GET" && path == "/api/apk/messages" -> {
                val states = messageStates[caller].orEmpty()
                ok("messages" to messages.filter { states[it.id]?.first != "delete" }.map {
                    // A popup shows until this device answers it; a snoozed one again once its time has come.
                    val (state, until) = states[it.id] ?: ("new" to null)
                    val popup = it.showPopup && (state == "new" || state == "seen" || state == "snoozed" && Instant.parse(until) <= Instant.now())
                    mapOf("id" to it.id, "title" to it.title, "body" to it.body, "url" to it.url, "url_label" to it.urlLabel,
                        "severity" to it.severity, "display" to it.display, "buttons" to it.buttons, "snooze_days" to it.snoozeDays,
                        "priority" to it.priority, "state" to state, "snooze_until" to until,
                        "show_popup" to popup, "created_at" to it.createdAt)
                })
            }
            method == "POST" && path == "/api/apk/messages/ack" -> {
                val m = messages.find { it.id == (j["message_id"] as? Number)?.toInt() }
                val action = j["action"] as? String ?: ""
                when {
                    m == null -> fail(404, "unknown message")
                    action !in listOf("seen", "read", "snoozed", "ack", "dismissed", "open", "delete") -> fail(400, "unknown action")
                    else -> {
                        val until = if (action == "snoozed") Instant.now().plusSeconds(m.snoozeDays * 86_400L).toString() else null
                        messageStates.getOrPut(caller) { HashMap() }[m.id] = action to until
                        ok("ok" to true, "state" to action)
                    }
                }
            }
            method == "GET" && path == "/api/apk/invite" -> userOf(caller)?.let {
                ok("linked" to true, "status" to "ready", "ref_code" to it.refCode, "page_url" to "https://$host/r/${it.refCode}",
                    "install_url" to "https://$host/i/${it.refCode}", "apk_url" to "https://$host/api/apk/download")
            } ?: ok("linked" to false)
            method == "GET" && path == "/api/apk/referral-stats" -> userOf(caller)?.let {
                ok("linked" to true, "referral_link" to "https://$host/r/${it.refCode}", "referrals_total" to it.referralsTotal,
                    "referrals_success" to it.referralsSuccess, "bonus_gb" to it.bonusGb, "bonus_days" to it.bonusDays, "cashback_percent" to it.cashbackPercent)
            } ?: ok("linked" to false)
            method == "GET" && path == "/api/apk/tariffs" -> ok("tariffs" to tariffs.map {
                mapOf("sku" to it.sku, "title" to it.title, "price" to it.price, "days" to it.days, "gb" to it.gb, "badge" to it.badge)
            })
            // The paying device is known from here on; its payment stays pending, nothing here completes it.
            method == "POST" && path == "/api/apk/payment/create" -> if (tariffs.none { it.sku == j["sku"] }) fail(404, "unknown sku") else {
                device(caller)
                val id = token()
                ok("payment_id" to id, "status" to "pending", "payment_url" to "https://$host/pay/$id")
            }
            else -> fail(404, "not found")
        }
    }

    private fun linkStatus(d: Device): Triple<Int, String, ByteArray> {
        // A friend device lives on its owner's subscription, limited to what the owner granted.
        val owner = d.ownerHwid?.let { o -> devices.find { it.hwid == o } }
        val paidUntil = (owner ?: d).paidUntil
        val paid = paidUntil > System.currentTimeMillis()
        val total = if (!paid) 0f else if (owner != null) d.limitGb else d.paidGb
        val user = users.find { it.id == d.userId }
        return Triple(200, "application/json", Json.write(mapOf(
            "linked" to true, "username" to user?.name, "remaining_gb" to maxOf(0f, total - gb(d.usedBytes)), "total_gb" to total,
            "expires_at" to if (paidUntil > 0) Instant.ofEpochMilli(paidUntil).toString() else "",
            "uuid" to if (paid) d.uuid else "", "is_friend_device" to (owner != null), "owner_user_id" to d.userId,
        )).toByteArray())
    }

    private fun device(hwid: String): Device =
        devices.find { it.hwid == hwid } ?: Device(devices.size + 1, hwid).also { devices += it }

    private fun gb(bytes: Long) = bytes / 1_000_000_000f

    private fun token(): String = ByteArray(12).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    // The app's ConfigCipher format: Base64 of a 12-byte IV, then AES-256-GCM ciphertext and tag.
    private fun encrypt(plain: String): String {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(ConfigCipher.KEY.toByteArray(Charsets.UTF_8)), "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    /** Just enough JSON: request bodies in, compact answers out (no spaces, keys in order). */
    private class Json(private val s: String) {
        private var i = 0

        fun value(): Any? {
            while (s[i].isWhitespace()) i++
            return when (s[i]) {
                '{' -> {
                    i++
                    val m = LinkedHashMap<String, Any?>()
                    while (skip() != '}') {
                        if (s[i] == ',') i++
                        skip()
                        val k = value() as String
                        skip(); i++ // ':'
                        m[k] = value()
                    }
                    i++
                    m
                }
                '[' -> {
                    i++
                    val l = mutableListOf<Any?>()
                    while (skip() != ']') {
                        if (s[i] == ',') i++
                        l += value()
                    }
                    i++
                    l
                }
                '"' -> {
                    val b = StringBuilder()
                    i++
                    while (s[i] != '"') {
                        if (s[i] == '\\') {
                            i++
                            b.append(when (s[i]) {
                                'n' -> '\n'; 't' -> '\t'; 'r' -> '\r'; 'b' -> '\b'; 'f' -> '\u000c'
                                'u' -> s.substring(i + 1, i + 5).toInt(16).toChar().also { i += 4 }
                                else -> s[i]
                            })
                        } else b.append(s[i])
                        i++
                    }
                    i++
                    b.toString()
                }
                't' -> true.also { i += 4 }
                'f' -> false.also { i += 5 }
                'n' -> null.also { i += 4 }
                else -> {
                    val start = i
                    while (i < s.length && s[i] in "+-.eE0123456789") i++
                    s.substring(start, i).toDouble()
                }
            }
        }

        private fun skip(): Char {
            while (s[i].isWhitespace()) i++
            return s[i]
        }

        companion object {
            fun write(v: Any?): String = when (v) {
                null -> "null"
                is String -> "\"" + v.flatMap {
                    when {
                        it == '"' || it == '\\' -> listOf('\\', it)
                        it == '\n' -> listOf('\\', 'n')
                        it < ' ' -> String.format("\\u%04x", it.code).toList()
                        else -> listOf(it)
                    }
                }.joinToString("") + "\""
                is Float, is Double -> String.format(Locale.ROOT, "%.2f", (v as Number).toDouble())
                is Map<*, *> -> v.entries.joinToString(",", "{", "}") { write(it.key.toString()) + ":" + write(it.value) }
                is List<*> -> v.joinToString(",", "[", "]") { write(it) }
                else -> v.toString()
            }
        }
    }
}
