package testutil

import android.content.Intent
import com.soltanex.MyVpnService
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import vpnr.Vpnr
import java.io.DataInputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket

/** Drives MyVpnService through its actions and reads what it leaves behind. */
object ServiceHarness {
    /** A fresh service with no tunnel left over from another test. */
    fun service(): ServiceController<MyVpnService> {
        reset()
        return Robolectric.buildService(MyVpnService::class.java).create()
    }

    /** Takes down what a test left running: the core, TURN and the service's statics. */
    fun reset() {
        Vpnr.stopXray()
        Vpnr.stopTurn()
        MyVpnService.isRunning = false
        MyVpnService.activeSocksPort = 0
    }

    fun ServiceController<MyVpnService>.send(action: String, extras: Intent.() -> Unit = {}): ServiceController<MyVpnService> =
        withIntent(Intent(AppHarness.context, MyVpnService::class.java).setAction("com.soltanex.$action").apply(extras)).startCommand(0, 1)

    /** One field (the code unless told) of each DiagnosticsLogger event written so far. */
    fun events(field: String = "code"): List<String> =
        File(AppHarness.context.noBackupFilesDir, "internal_diagnostics/events.jsonl").takeIf { it.exists() }
            ?.readLines().orEmpty().map { org.json.JSONObject(it).optString(field) }

    /** A SOCKS5 request (user/pass) with [command] for 127.0.0.1:[port] on the service's inbound; the reply's bound port. */
    private fun Socket.socks(command: Int, port: Int): Int {
        val out = getOutputStream()
        val input = DataInputStream(getInputStream())
        val user = MyVpnService.activeSocksUser.toByteArray()
        val pass = MyVpnService.activeSocksPass.toByteArray()
        out.write(byteArrayOf(5, 1, 2))
        check(input.readUnsignedByte() == 5 && input.readUnsignedByte() == 2)
        out.write(byteArrayOf(1, user.size.toByte()) + user + byteArrayOf(pass.size.toByte()) + pass)
        check(input.readUnsignedByte() == 1 && input.readUnsignedByte() == 0)
        out.write(byteArrayOf(5, command.toByte(), 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()))
        val reply = ByteArray(10).also { input.readFully(it) }
        check(reply[1] == 0.toByte())
        return ((reply[8].toInt() and 0xff) shl 8) or (reply[9].toInt() and 0xff)
    }

    /** Relays [payload] through the service's SOCKS5 inbound (user/pass) to [port] and returns the reply. */
    fun throughSocks(port: Int, payload: ByteArray): ByteArray = Socket(InetAddress.getLoopbackAddress(), MyVpnService.activeSocksPort).use { s ->
        s.socks(1, port)
        s.getOutputStream().write(payload)
        ByteArray(payload.size).also { DataInputStream(s.getInputStream()).readFully(it) }
    }

    /** Sends [payload] to the UDP [port] through a UDP ASSOCIATE of the service's inbound, as hev does, and returns the reply. */
    fun udpThroughSocks(port: Int, payload: ByteArray): ByteArray = Socket(InetAddress.getLoopbackAddress(), MyVpnService.activeSocksPort).use { s ->
        val relay = s.socks(3, 0)
        DatagramSocket().use { udp ->
            udp.soTimeout = 5000
            val datagram = byteArrayOf(0, 0, 0, 1, 127, 0, 0, 1, (port shr 8).toByte(), port.toByte()) + payload
            udp.send(DatagramPacket(datagram, datagram.size, InetAddress.getLoopbackAddress(), relay))
            DatagramPacket(ByteArray(2048), 2048).also { udp.receive(it) }.let { it.data.copyOfRange(10, it.length) }
        }
    }
}
