// Stand-in for the native VPN core library `vpnr` (its xray SOCKS core, the hev TUN-to-SOCKS device
// and the TURN relay), which cannot be had. Written from the app's calls only: the SOCKS core really
// listens on its inbound port and relays TCP and UDP (UDP ASSOCIATE), counting bytes and writing each
// UDP relay to the UDP path sink; TURN really binds its listen address.
package vpnr

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

object Vpnr {
    @Volatile private var socks: ServerSocket? = null
    @Volatile private var acceptThread: Thread? = null
    private var socksUser = ""
    private var socksPass = ""
    private val connections = ConcurrentHashMap.newKeySet<Socket>()
    private val tx = AtomicLong()
    private val rx = AtomicLong()
    @Volatile private var hevFd = -1
    @Volatile private var turn: DatagramSocket? = null
    /** The config the running core was started with; null while it is down. */
    @Volatile var config: String? = null
        private set
    private var infoLog: (String) -> Any? = {}
    private var udpPathLog: (String) -> Any? = {}
    private var warnLog: (String) -> Any? = {}
    private var errorLog: (String) -> Any? = {}

    /** The core's log sinks besides the start calls' own: info, UDP path, warning and error lines. */
    @JvmStatic
    fun setLogSinks(info: (String) -> Any?, udpPath: (String) -> Any?, warn: (String) -> Any?, error: (String) -> Any?) {
        infoLog = info
        udpPathLog = udpPath
        warnLog = warn
        errorLog = error
    }

    /**
     * Starts the core from an xray JSON config and serves its "socks" inbound (listen, port,
     * settings.accounts[0] user/pass), relaying each CONNECT straight to its target. Returns "" or
     * the error.
     */
    @JvmStatic @Synchronized
    fun startXray(config: String, log: (String) -> Any?): String {
        stopXray()
        val inbound = try {
            val inbounds = JSONObject(config).getJSONArray("inbounds")
            (0 until inbounds.length()).map { inbounds.getJSONObject(it) }.first { it.optString("protocol") == "socks" }
        } catch (e: Exception) {
            return "bad config: no socks inbound (${e.message})"
        }
        val account = inbound.optJSONObject("settings")?.optJSONArray("accounts")?.optJSONObject(0)
        socksUser = account?.optString("user").orEmpty()
        socksPass = account?.optString("pass").orEmpty()
        val server = try {
            ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(InetAddress.getByName(inbound.optString("listen", "127.0.0.1")), inbound.optInt("port")), 50)
            }
        } catch (e: IOException) {
            return "listen failed: ${e.message}"
        }
        socks = server
        this.config = config
        tx.set(0)
        rx.set(0)
        acceptThread = Thread({ acceptLoop(server) }, "vpnr-socks").apply { isDaemon = true; start() }
        log("socks5 inbound listening on ${server.localSocketAddress}")
        return ""
    }

    @JvmStatic @Synchronized
    fun stopXray() {
        try { socks?.close() } catch (_: IOException) {}
        // A listener closed under a blocked accept is released only once that accept returns.
        acceptThread?.join(1_000)
        acceptThread = null
        socks = null
        config = null
        connections.forEach { try { it.close() } catch (_: IOException) {} }
        connections.clear()
    }

    /** Bytes relayed from local clients to their targets since the core started. */
    @JvmStatic fun txBytes(): Long = tx.get()

    /** Bytes relayed from targets back to local clients since the core started. */
    @JvmStatic fun rxBytes(): Long = rx.get()

    /**
     * Attaches the TUN device to the SOCKS core named in the hev YAML config (socks5 port). Returns
     * "" or the error; without a TUN descriptor there is nothing to attach.
     */
    @JvmStatic @Synchronized
    fun startHev(config: String, tunFd: Int, log: (String) -> Any?): String {
        val port = Regex("""socks5:\s*\n\s*port:\s*(\d+)""").find(config)?.groupValues?.get(1)?.toInt()
            ?: return "no socks5 port in config"
        if (socks?.localPort != port) return "socks5 127.0.0.1:$port is not served"
        if (tunFd < 0) return "no tun descriptor"
        hevFd = tunFd
        log("hev: tun fd $tunFd -> socks5 127.0.0.1:$port")
        return ""
    }

    @JvmStatic @Synchronized
    fun stopHev() {
        hevFd = -1
    }

    /** Re-dials the upstream of the running core; "" when it serves again, else the error. */
    @JvmStatic @Synchronized
    fun warmHysteria(): String {
        val server = socks ?: return "core not running"
        // Dropping the open relays makes clients dial again through a fresh upstream.
        connections.forEach { try { it.close() } catch (_: IOException) {} }
        connections.clear()
        return if (server.isClosed) "core listener closed" else ""
    }

    /** True when the SOCKS core on [socksPort] answers a SOCKS5 greeting. */
    @JvmStatic
    fun isBunkerTunnelAlive(socksPort: Int): Boolean {
        if (socksPort <= 0) return false
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), socksPort), 3000)
                s.soTimeout = 3000
                s.getOutputStream().write(byteArrayOf(5, 2, 0, 2))
                val reply = DataInputStream(s.getInputStream())
                reply.readUnsignedByte() == 5 && reply.readUnsignedByte() != 0xff
            }
        } catch (e: IOException) {
            false
        }
    }

    @JvmStatic fun isTurnRunning(): Boolean = turn?.isClosed == false

    /** Starts the TURN relay: datagrams on [listen] go to [peer] and back. Returns "" or the error. */
    @JvmStatic
    fun startTurn(link: String, peer: String, listen: String, streams: Int): String =
        openTurn(link, peer, listen, streams)

    /** The Bunker's start: listens on 127.0.0.1:9000, where its xray outbound dials. */
    @JvmStatic
    fun startTurn(link: String, peer: String, streams: Long): String =
        openTurn(link, peer, "127.0.0.1:9000", streams.toInt())

    @JvmStatic
    fun startTurnWithToken(link: String, peer: String, listen: String, streams: Int, token: String): String =
        if (token.isBlank()) "empty call token" else openTurn(link, peer, listen, streams)

    @JvmStatic @Synchronized
    fun stopTurn() {
        turn?.close()
        turn = null
    }

    @Synchronized
    private fun openTurn(link: String, peer: String, listen: String, streams: Int): String {
        if (!link.startsWith("https://")) return "bad call link"
        if (streams !in 1..64) return "bad stream count $streams"
        val peerAddr = hostPort(peer) ?: return "bad peer address $peer"
        val listenAddr = hostPort(listen) ?: return "bad listen address $listen"
        stopTurn()
        val socket = try { DatagramSocket(listenAddr) } catch (e: IOException) { return "listen failed: ${e.message}" }
        turn = socket
        Thread({ relayDatagrams(socket, peerAddr) }, "vpnr-turn").apply { isDaemon = true }.start()
        return ""
    }

    private fun hostPort(value: String): InetSocketAddress? {
        val host = value.substringBeforeLast(':', "")
        val port = value.substringAfterLast(':').toIntOrNull() ?: return null
        if (host.isEmpty() || port !in 1..65535) return null
        return try { InetSocketAddress(host, port) } catch (e: Exception) { null }
    }

    private fun relayDatagrams(socket: DatagramSocket, peer: InetSocketAddress) {
        val buf = ByteArray(65535)
        var client: SocketAddress? = null
        while (!socket.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                socket.receive(packet)
                if (packet.socketAddress == peer) {
                    client?.let { socket.send(DatagramPacket(packet.data, packet.length, it)) }
                } else {
                    client = packet.socketAddress
                    socket.send(DatagramPacket(packet.data, packet.length, peer))
                }
            } catch (e: IOException) {
                if (socket.isClosed) return
            }
        }
    }

    private fun acceptLoop(server: ServerSocket) {
        while (!server.isClosed) {
            val client = try { server.accept() } catch (e: IOException) { return }
            // A close racing a blocked accept can still hand over one last connection.
            if (server.isClosed) {
                client.close()
                return
            }
            Thread({ serve(client) }, "vpnr-socks-conn").apply { isDaemon = true }.start()
        }
    }

    /** One SOCKS5 session (RFC 1928, user/pass per RFC 1929 when the inbound has an account). */
    private fun serve(client: Socket) {
        connections.add(client)
        var remote: Socket? = null
        try {
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            if (input.readUnsignedByte() != 5) return
            val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
            val method = if (socksUser.isNotEmpty()) 2 else 0
            if (method.toByte() !in methods) {
                output.write(byteArrayOf(5, 0xff.toByte()))
                return
            }
            output.write(byteArrayOf(5, method.toByte()))
            if (method == 2) {
                input.readUnsignedByte()
                val user = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }, Charsets.UTF_8)
                val pass = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }, Charsets.UTF_8)
                val ok = user == socksUser && pass == socksPass
                output.write(byteArrayOf(1, if (ok) 0 else 1))
                if (!ok) return
            }
            input.readUnsignedByte()
            val command = input.readUnsignedByte()
            input.readUnsignedByte()
            val host = readHost(input) ?: return reply(output, 8)
            val port = input.readUnsignedShort()
            if (command == 3) return associate(client, output)
            if (command != 1) return reply(output, 7)
            val target = try {
                Socket().apply { connect(InetSocketAddress(host, port), 10_000) }
            } catch (e: IOException) {
                return reply(output, 5)
            }
            remote = target
            connections.add(target)
            reply(output, 0)
            val up = Thread { pump(client, target, tx) }.apply { isDaemon = true }
            up.start()
            pump(target, client, rx)
            up.join()
        } catch (_: Exception) {
        } finally {
            try { client.close() } catch (_: IOException) {}
            try { remote?.close() } catch (_: IOException) {}
            connections.remove(client)
            remote?.let { connections.remove(it) }
        }
    }

    private fun readHost(input: DataInputStream): String? = when (input.readUnsignedByte()) {
        1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
        3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }, Charsets.UTF_8)
        4 -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
        else -> null
    }

    /** UDP ASSOCIATE: a relay port for the client's datagrams, open while its TCP connection is. */
    private fun associate(client: Socket, output: OutputStream) {
        val relay = try { DatagramSocket() } catch (e: IOException) { errorLog("udp associate failed: ${e.message}"); return reply(output, 1) }
        output.write(byteArrayOf(5, 0, 0, 1) + client.localAddress.address + byteArrayOf((relay.localPort shr 8).toByte(), relay.localPort.toByte()))
        infoLog("udp associate for ${client.inetAddress.hostAddress} on port ${relay.localPort}")
        Thread({ relayUdp(relay, client.inetAddress) }, "vpnr-udp").apply { isDaemon = true }.start()
        try { client.getInputStream().read() } finally { relay.close() }
    }

    /** Datagrams from the client (RFC 1928 header, no fragments) go to their targets, replies back with a header. */
    private fun relayUdp(relay: DatagramSocket, clientHost: InetAddress) {
        val buf = ByteArray(65535)
        var client: SocketAddress? = null
        while (!relay.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                relay.receive(packet)
                if (client == null && packet.address == clientHost) client = packet.socketAddress
                if (packet.socketAddress == client) {
                    val input = DataInputStream(ByteArrayInputStream(buf, 0, packet.length))
                    if (input.readUnsignedShort() != 0 || input.readUnsignedByte() != 0) continue
                    val target = InetSocketAddress(readHost(input) ?: continue, input.readUnsignedShort())
                    val n = input.available()
                    tx.addAndGet(n.toLong())
                    relay.send(DatagramPacket(buf, packet.length - n, n, target))
                    udpPathLog("udp up $n bytes to ${target.hostString}:${target.port}")
                } else if (client != null) {
                    val from = packet.socketAddress as InetSocketAddress
                    val addr = from.address.address
                    val header = byteArrayOf(0, 0, 0, if (addr.size == 4) 1 else 4) + addr + byteArrayOf((from.port shr 8).toByte(), from.port.toByte())
                    rx.addAndGet(packet.length.toLong())
                    relay.send(DatagramPacket(header + buf.copyOf(packet.length), header.size + packet.length, client))
                    udpPathLog("udp down ${packet.length} bytes from ${from.hostString}:${from.port}")
                }
            } catch (e: IOException) {
                if (!relay.isClosed) warnLog("udp relay: ${e.message}")
            }
        }
    }

    private fun reply(output: OutputStream, code: Int) {
        output.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
    }

    private fun pump(from: Socket, to: Socket, counter: AtomicLong) {
        val buf = ByteArray(16 * 1024)
        try {
            val input = from.getInputStream()
            val output = to.getOutputStream()
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                // Counted before the write, so a peer that has the bytes sees them counted.
                counter.addAndGet(n.toLong())
                output.write(buf, 0, n)
            }
            to.shutdownOutput()
        } catch (_: IOException) {
        }
    }
}
