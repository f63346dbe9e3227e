/*
 * Drives RelayApiClient over a NetworkClient against the harness backend, which AppHarness starts
 * and points the dial host and port at. The tests cover parsed GET and chunked POST replies, and
 * route racing group by group with fallback or a null result. They also cover the time bound when
 * servers accept but never answer, and the input, TLS-name and VPN-protection checks in
 * performProtected. failNext(0) at construction makes no route fail from the start.
 */
package app.net

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import app.vpn.ProtectedApiRequest
import app.vpn.ProtectedApiRoute
import app.vpn.RelayApiClient
import com.soltanex.MyVpnService
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import testutil.AppHarness

/** The protected API transport against the backend stand-in: RelayApiClient over NetworkClient.performProtected. */
@RunWith(RobolectricTestRunner::class)
class TransportTest {
    private val backend = AppHarness.setUp().also { it.failNext(0) }
    private val client = RelayApiClient(NetworkClient(AppHarness.context, 3))

    @Test
    fun getAndPostComeBackParsed() {
        // The lambda decides whether a reply is accepted; here only a 200 counts.
        val tariffs = client.get("/api/apk/tariffs", "hw-transport") { it.code == 200 }!!
        assertEquals("month", JSONObject(tariffs.bodyText()).getJSONArray("tariffs").getJSONObject(0).getString("sku"))
        // Setting chunkedFrom to 1 changes the backend's reply framing for the POST, which puts
        // the chunked decoder on the path. The finally block puts back 4096 so later tests are not
        // affected.
        backend.chunkedFrom = 1
        try {
            val ticket = client.post("/api/apk/support-ticket", "hw-transport", """{"message":"тест"}""".toByteArray(), "application/json")!!
            // The routes of a group race, so the stand-in may store the ticket once per route.
            val stored = backend.tickets[JSONObject(ticket.bodyText()).getInt("ticket_id") - 1]
            assertEquals("hw-transport" to """{"message":"тест"}""", stored.hwid to stored.body)
        } finally {
            backend.chunkedFrom = 4096
        }
        // The last request went to cdn-relay.example, the host of the first group's routes.
        val seen = backend.requests.last()
        assertEquals("POST /api/apk/support-ticket cdn-relay.example", "${seen.method} ${seen.path} ${seen.host}")
    }

    @Test
    fun unacceptableRoutesLoseAndAllFailingGivesNull() {
        // Both routes of the first group answer 503: the next group's route wins.
        backend.failNext(2)
        // failNext(2) fails both first-group routes with 503, so a later group's route labelled
        // MAIN is the one returned.
        assertEquals("MAIN", client.get("/api/apk/tariffs", "hw-race") { it.isAcceptableHttpStatus }!!.route.label)
        // Four failures cover all four routes, so no reply is accepted and get returns null.
        backend.failNext(4)
        val before = backend.requests.size
        assertNull(client.get("/api/apk/tariffs", "hw-race") { it.isAcceptableHttpStatus })
        // Every route was tried, group by group.
        assertEquals(listOf("cdn-relay.example", "cdn-relay.example", "api-relay.example", "sub.api-relay.example"),
            backend.requests.drop(before).map { it.host })
    }

    @Test
    fun silentRoutesEndAtTheDeadline() {
        // A loopback server on a free port accepts connections and never writes, so every route
        // connects and then waits. The daemon thread keeps the accepted sockets in held until the
        // finally block closes them.
        val silent = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val held = mutableListOf<Socket>()
        Thread { runCatching { while (true) held += silent.accept() } }.apply { isDaemon = true }.start()
        val port = System.getProperty("api.dial.port")
        // Redirecting api.dial.port sends every route to the silent server; the old value is put
        // back in finally.
        System.setProperty("api.dial.port", silent.localPort.toString())
        try {
            val start = System.nanoTime()
            assertNull(client.get("/api/apk/tariffs", "hw-silent") { true })
            val seconds = (System.nanoTime() - start) / 1e9
            // The whole call, across all routes, must give up between 14.5 and 17 seconds.
            assertTrue("$seconds s", seconds in 14.5..17.0)
        } finally {
            System.setProperty("api.dial.port", port)
            silent.close()
            held.forEach { it.close() }
        }
    }

    @Test
    fun performProtectedChecksItsInput() {
        val http = NetworkClient(AppHarness.context, 3)
        val route = RelayApiClient.endpoints[0][0]
        // The defaults make a valid GET, and each case below changes one field.
        fun req(method: String = "GET", path: String = "/api/apk/version", hwid: String = "hw-1", body: ByteArray = ByteArray(0), type: String = "text/plain") =
            ProtectedApiRequest(method, path, hwid, body, type)
        // Each case breaks one input rule: a method other than GET or POST, a relative path, a
        // space or fragment in the path, an 8,193-character path, CR LF in the hwid or the type,
        // an empty type, a body on a GET, a 5,242,881-byte POST body, or a bad TLS or dial host
        // name. The request's toString labels the case that fails.
        listOf(
            route to req(method = "PUT"), route to req(path = "api"), route to req(path = "/a b"), route to req(path = "/a#b"),
            route to req(path = "/" + "a".repeat(8192)), route to req(hwid = "hw\r\nX-Evil: 1"), route to req(type = ""),
            route to req(type = "text/plain\r\nX: 1"), route to req(body = byteArrayOf(1)),
            route to req(method = "POST", body = ByteArray(5_242_881)),
            route.copy(tlsHost = "bad..host") to req(), route.copy(dialHost = "-dial.example") to req(),
        ).forEach { (r, request) -> assertThrows(request.toString(), IllegalArgumentException::class.java) { http.performProtected(r, request) } }

        // A TLS host the certificate does not name is refused.
        assertThrows(SSLException::class.java) { http.performProtected(route.copy(tlsHost = "other.example"), req()) }

        // While a VPN network exists the socket must be protected; without the service it is not sent.
        val cm = AppHarness.context.getSystemService(ConnectivityManager::class.java)!!
        // Registers network 99 as a connected VPN that offers internet.
        val vpn = ShadowNetwork.newInstance(99)
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        val vpnCaps = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpnCaps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(vpnCaps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(vpn, vpnCaps)
        // Clearing serviceInstance leaves no VPN service to protect the socket, so the call fails
        // with "VPN socket protect failed".
        MyVpnService.serviceInstance = null
        // The count is checked at the end to show that neither failing call reached the backend.
        val before = backend.requests.size
        assertEquals("VPN socket protect failed", assertThrows(IOException::class.java) { http.performProtected(route, req()) }.message)
        // Only the VPN offers internet: no physical network to send on.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        assertEquals("physical network unavailable", assertThrows(IOException::class.java) { http.performProtected(route, req()) }.message)
        assertEquals(before, backend.requests.size)
    }
}
