/*
 * Sends single HTTPS GET or POST requests over a physical, non-VPN network, and also serves as a
 * SQLite open-helper factory and an emoji metadata loader. A request is first validated field by
 * field. Then a validated physical network is picked and the dial host is optionally resolved on
 * it. The socket is protected from the VPN when one is up, and the request is written as raw
 * HTTP/1.1 over TLS. The capped response is passed to parseHttpResponse, and maxBodyBytes is the
 * limit both for reading and for parsing. The companion keeps one lazily created instance and
 * matches package signatures against the TrustedCertificates list.
 */
package app.net

import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.text.TextUtils
import android.util.Log
import app.vpn.ProtectedApiRequest
import app.vpn.ProtectedApiResponse
import app.vpn.ProtectedApiRoute
import app.vpn.TunnelConfigs
import app.auth.NativeAuthTask
import checks.Assertions
import com.soltanex.MyVpnService
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoader
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteOpenHelper.Callback
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import app.util.NamedThreadFactory
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.UnknownHostException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket

class NetworkClient : SupportSQLiteOpenHelper.Factory, MetadataRepoLoader {
    val context: Context

    /** The largest response body performProtected takes; the update download raises it for the APK. */
    var maxBodyBytes = 2_097_152

    /**
     * Keeps the context exactly as passed, while the Int constructor below stores the application
     * context instead.
     */
    constructor(context: Context, marker: Char) {
        this.context = context
    }

    /**
     * getInstance uses this form, so the shared instance never holds on to an activity context.
     */
    constructor(context: Context, variant: Int) {
        this.context = context.applicationContext
    }

    override fun load(callback: MetadataRepoLoaderCallback) {
        val threadFactory = NamedThreadFactory(0, "EmojiCompatInitializer")
        // Core size 0, at most one thread and an unbounded queue, so tasks run one at a time and
        // the thread ends after 15 idle seconds.
        val executor = ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque(), threadFactory)
        executor.allowCoreThreadTimeOut(true)
        executor.execute(NativeAuthTask(this, callback, executor, 1))
    }

    // Sends a single HTTPS request over a physical (non-VPN) network.
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun performProtected(route: ProtectedApiRoute, request: ProtectedApiRequest): ProtectedApiResponse {
        val dialHost = route.dialHost
        val tlsHost = route.tlsHost
        val body = request.body
        val contentType = request.contentType
        val hwid = request.hwid
        val path = request.path
        val method = request.method
        require(method == "GET" || method == "POST") { "unsupported method" }
        // The path must be 1 to 8,192 characters starting with '/'. Only printable ASCII from '!'
        // to '~' except '#' is allowed, so spaces, CR and LF can never reach the request line.
        require(
            path.isNotEmpty() &&
                path.startsWith('/') &&
                path.length <= 8192 &&
                path.all { it in '!'..'~' && it != '#' }
        ) { "invalid path" }
        // An empty hwid passes; otherwise up to 512 letters, digits or the characters . _ : - are
        // allowed.
        require(
            hwid.length <= 512 && hwid.all { it.isLetterOrDigit() || it in "._:-" }
        ) { "invalid hwid" }
        // Space is allowed here, unlike in the path, so values such as "application/json;
        // charset=utf-8" pass.
        require(contentType.length in 1..256 && contentType.all { it in ' '..'~' }) { "invalid content type" }
        TunnelConfigs.requireValidHostname(tlsHost, "TLS host")
        TunnelConfigs.requireValidHostname(dialHost, "dial host")
        require(body.size <= 5_242_880) { "request body too large" }
        require(method == "POST" || body.isEmpty()) { "GET body is forbidden" }

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Keeps internet-capable networks without VPN transport and sorts validated ones first.
        // For example, unvalidated Wi-Fi followed by validated cellular yields cellular. Equal
        // entries keep allNetworks order because the sort is stable.
        val physical = connectivityManager.allNetworks.mapNotNull { network ->
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            ) null else network to capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }.sortedWith(compareByDescending<Pair<Network, Boolean>> { it.second }).firstOrNull()?.first ?: throw IOException("physical network unavailable")
        // True when any VPN network exists, not only one run by this service.
        val vpnOwned = connectivityManager.allNetworks.any { network ->
            connectivityManager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        // Resolving through the physical network keeps the lookup off the VPN, and only the first
        // address is tried. Otherwise InetSocketAddress resolves dialHost with the default
        // resolver. A run may point every dial host and the port at a stand-in on this machine with
        // the system properties api.dial.host and api.dial.port; the TLS host stays the route's.
        val connectHost = System.getProperty("api.dial.host") ?: if (route.resolveOnPhysicalNetwork) {
            // Resolving to a literal address means the connect below does not look the name up
            // again through the default resolver.
            physical.getAllByName(dialHost).firstOrNull()?.hostAddress ?: throw UnknownHostException(dialHost)
        } else {
            dialHost
        }

        // Sockets from a Network's factory are bound to that network, so traffic leaves through
        // the chosen physical interface.
        val socket = physical.socketFactory.createSocket() ?: throw IOException("physical network socket unavailable")
        // With a VPN present, the socket must be protected by the running service. A missing
        // service or a failing protect closes the socket and fails the request instead of sending
        // it through the tunnel.
        if (vpnOwned) {
            val protected = MyVpnService.serviceInstance?.let {
                try {
                    it.protect(socket)
                } catch (e: Exception) {
                    false
                }
            } ?: false
            if (!protected) {
                try {
                    // A close failure is ignored so that the protect error is the one reported.
                    socket.close()
                } catch (e: Exception) {
                }
                throw IOException("VPN socket protect failed")
            }
        }
        socket.use { rawSocket ->
            rawSocket.connect(InetSocketAddress(connectHost, System.getProperty("api.dial.port")?.toInt() ?: 443), 4_000)
            // Each read may block at most 8 seconds; there is no limit on the total time.
            rawSocket.soTimeout = 8_000
            val factory = SSLContext.getDefault().socketFactory
            // The TLS layer wraps the connected socket with autoClose set, so closing it also
            // closes the raw socket. Hostname checking and SNI both use tlsHost, never
            // connectHost.
            val tlsSocket = (factory.createSocket(rawSocket, tlsHost, 443, true) as SSLSocket).apply {
                val parameters = sslParameters
                parameters.endpointIdentificationAlgorithm = "HTTPS"
                parameters.serverNames = listOf(SNIHostName(tlsHost))
                sslParameters = parameters
                startHandshake()
            }
            tlsSocket.use {
                val headers = buildString {
                    append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
                    append("Host: ").append(tlsHost).append("\r\n")
                    append("X-HWID: ").append(hwid).append("\r\n")
                    // Connection: close lets the read loop below treat end of stream as the end of
                    // the response.
                    append("Connection: close\r\n")
                    if (method == "POST") {
                        append("Content-Type: ").append(contentType).append("\r\n")
                        // A POST with an empty body still sends Content-Length: 0.
                        append("Content-Length: ").append(body.size).append("\r\n")
                    }
                    append("\r\n")
                }
                tlsSocket.outputStream.write(headers.toByteArray(Charsets.US_ASCII))
                if (body.isNotEmpty()) tlsSocket.outputStream.write(body)
                tlsSocket.outputStream.flush()

                val stream = tlsSocket.inputStream
                // minOf evaluates to 16,384, which is only the starting capacity; the stream grows
                // as needed.
                val output = ByteArrayOutputStream(
                    minOf(2_097_152 + 65_536, 16 * 1024)
                )
                val buffer = ByteArray(8 * 1024)
                var total = 0
                while (true) {
                    val count = stream.read(buffer)
                    if (count < 0) break
                    total += count
                    // The limit is maxBodyBytes (2,097,152 unless raised) plus 65,536 for headers,
                    // 2,162,688 bytes of raw response by default. Any response larger than this
                    // fails, even when partial.
                    if (total > maxBodyBytes + 65_536L) {
                        throw IOException("HTTP response too large")
                    }
                    output.write(buffer, 0, count)
                }
                // Passes the same maxBodyBytes so that the body limit matches the one used while
                // reading.
                return parseHttpResponse(output.toByteArray(), route, maxBodyBytes)
            }
        }
    }

    // Always builds a helper whose database lives in the no-backup directory.
    override fun create(config: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper {
        val name = config.name as String?
        val callback = config.callback as Callback?
        if (callback == null) {
            throw IllegalArgumentException("Must set a callback to create the configuration.")
        }
        val context = this.context
        if (context == null) {
            throw IllegalArgumentException("Must set a non-null context to create the configuration.")
        }
        if (TextUtils.isEmpty(name)) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        // Forces useNoBackupDirectory to true, then copies the fields into a fresh Configuration
        // for the framework factory.
        val noBackupConfig = SupportSQLiteOpenHelper.Configuration(context, name, callback, true)
        return FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration(
            noBackupConfig.context as Context,
            noBackupConfig.name as String,
            noBackupConfig.callback as Callback,
            noBackupConfig.useNoBackupDirectory
        ))
    }

    companion object {
        @JvmField
        var instance: NetworkClient? = null

        @JvmStatic
        fun getInstance(context: Context): NetworkClient {
            Assertions.checkNotNull(context)
            // Only the first call creates the instance and sets the store's context. Later calls
            // return that instance and ignore their context argument.
            synchronized(NetworkClient::class.java) {
                if (instance == null) {
                    // Reading the field makes sure the store's static state is initialized first.
                    CertificateStore.registry
                    synchronized(CertificateStore::class.java) {
                        if (CertificateStore.context == null) {
                            CertificateStore.context = context.applicationContext
                        } else {
                            // Only a warning is logged; the earlier context stays in place.
                            Log.w("GoogleCertificates", "GoogleCertificates has been initialized already")
                        }
                    }
                    instance = NetworkClient(context, 0)
                }
            }
            return instance!!
        }

        // Parses a raw HTTP/1.1 response, handling chunked and fixed-length bodies.
        @JvmStatic
        @Throws(IOException::class)
        fun parseHttpResponse(response: ByteArray, route: ProtectedApiRoute, maxBody: Int = 2_097_152): ProtectedApiResponse {
            // The header block ends at the first CR LF CR LF, and the body starts 4 bytes after
            // it.
            val separator = response.indexOfSequence(byteArrayOf(13, 10, 13, 10))
            if (separator < 0) throw IOException("incomplete HTTP response")
            if (separator > 65_536) throw IOException("HTTP headers too large")
            val headerText = response.copyOfRange(0, separator).toString(Charsets.ISO_8859_1)
            val lines = headerText.split("\r\n")
            // Takes the second space-separated token of the status line, so "HTTP/1.1 204 No
            // Content" gives 204.
            val status = lines.firstOrNull()?.split(' ')?.getOrNull(1)?.toIntOrNull()
                ?: throw IOException("invalid HTTP status")
            // Names are trimmed and lowercased. Lines with no colon, or a colon first, are
            // dropped. With duplicate names, the last value wins in toMap.
            val headers = lines.drop(1).mapNotNull { line ->
                val colon = line.indexOf(':')
                if (colon <= 0) null else line.substring(0, colon).trim().lowercase(Locale.ROOT) to line.substring(colon + 1).trim()
            }.toMap()
            val rawBody = response.copyOfRange(separator + 4, response.size)
            // Example: "5\r\nhello\r\n0\r\n\r\n" reads size 5, copies "hello", checks the CR LF
            // after it, then reads size 0 and stops. Any trailer after the last chunk is ignored.
            val body = if (headers["transfer-encoding"]?.equals("chunked", ignoreCase = true) == true) {
                val output = ByteArrayOutputStream()
                var cursor = 0
                while (true) {
                    val line = rawBody.indexOfSequence(byteArrayOf(13, 10), cursor)
                    if (line < 0) throw IOException("invalid chunk header")
                    // Chunk extensions after ';' are discarded before the hex size is parsed.
                    val sizeText = rawBody.copyOfRange(cursor, line).toString(Charsets.US_ASCII).substringBefore(';').trim()
                    // A negative hex value such as "-5" is rejected by takeIf, and a size beyond
                    // Int range fails to parse.
                    val size = sizeText.toIntOrNull(16)?.takeIf { it >= 0 } ?: throw IOException("invalid chunk size")
                    cursor = line + 2
                    if (size == 0) break
                    // The size bytes and the CR LF after them must all be present, which also
                    // keeps the reads below inside the array.
                    if (size > rawBody.size - cursor - 2) throw IOException("truncated chunk")
                    output.write(rawBody, cursor, size)
                    cursor += size
                    if (rawBody[cursor] != 13.toByte() || rawBody[cursor + 1] != 10.toByte()) {
                        throw IOException("invalid chunk ending")
                    }
                    cursor += 2
                }
                output.toByteArray()
            } else {
                // Extra bytes beyond Content-Length are cut off. A missing or unparseable length
                // keeps everything up to end of stream.
                val declared = headers["content-length"]?.toIntOrNull()
                if (declared != null) {
                    if (rawBody.size < declared) throw IOException("truncated HTTP body")
                    rawBody.copyOf(declared)
                } else rawBody
            }
            // The limit is checked after de-chunking, so it bounds the decoded body.
            if (body.size > maxBody) throw IOException("HTTP body too large")
            return ProtectedApiResponse(status, body, route)
        }

        @JvmStatic
        fun findSignature(info: PackageInfo, vararg candidates: CertificateData): CertificateData? {
            val signatures = info.signatures
            if (signatures != null) {
                if (signatures.size != 1) {
                    Log.w("GoogleSignatureVerifier", "Package has more than one signature.")
                    return null
                }
                val certificate = SignatureData(signatures[0].toByteArray())
                for (i in candidates.indices) {
                    if (candidates[i] == certificate) {
                        return candidates[i]
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun hasTrustedSignature(info: PackageInfo?, checkAll: Boolean): Boolean {
            var matchAll = checkAll
            if (matchAll && info != null &&
                ("com.android.vending" == info.packageName || "com.google.android.gms" == info.packageName)
            ) {
                val applicationInfo = info.applicationInfo
                // 0x81: system app or updated system app.
                matchAll = applicationInfo != null && (applicationInfo.flags and 0x81) != 0
            }
            return info != null && info.signatures != null &&
                (if (matchAll) findSignature(info, *TrustedCertificates.certificates)
                else findSignature(info, TrustedCertificates.certificates[0])) != null
        }

        /**
         * A plain scan that returns the first match at or after start. When start leaves no room
         * for the whole sequence, the range is empty and -1 is returned.
         */
        private fun ByteArray.indexOfSequence(sequence: ByteArray, start: Int = 0): Int {
            for (index in start..size - sequence.size) {
                var matched = true
                for (offset in sequence.indices) {
                    if (this[index + offset] != sequence[offset]) {
                        matched = false
                        break
                    }
                }
                if (matched) return index
            }
            return -1
        }
    }
}
