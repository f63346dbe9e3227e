package app.connect

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.vpn.ExpiringStringSet
import app.vpn.VpnPrefs
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import testutil.AppHarness
import testutil.ConnectHarness
import testutil.ConnectHarness.intent
import testutil.ConnectHarness.server

/** The rules the connect jobs rest on: paywall, selection generations, cascade steps, failed-server expiry. */
@RunWith(RobolectricTestRunner::class)
class ConnectRulesTest {
    private val activities = mutableListOf<MainActivity>()

    @After
    fun tearDown() = ConnectHarness.tearDown(*activities.toTypedArray())

    /** A linked device the backend has not marked paid gets no credential, so connect starts nothing. */
    @Test
    fun unpaidDeviceCannotConnect() {
        val controller = ConnectHarness.start({ p -> ConnectHarness.config(server("hy1", "hysteria2", p)) }, paid = false)
        val a = controller.get().also { activities += it }
        assertFalse(MainActivity.isSubscriptionActive())
        controller.newIntent(intent("QUICK_CONNECT"))
        ConnectHarness.settle(3_000)
        assertTrue(ConnectHarness.sent.isEmpty())
        assertFalse(a.connectPending || a.tunnelUp)
    }

    /**
     * A selection that asks to connect, overtaken by a newer one that does not, must not connect:
     * its runnable sees a newer generation.
     */
    @Test
    fun supersededSelectionDoesNotConnect() {
        val controller = ConnectHarness.start({ p -> ConnectHarness.config(server("re1", "reality", p), server("re2", "reality", p)) })
        val a = controller.get().also { activities += it }
        controller.newIntent(intent("NEON_APPLY_SELECTION").putExtra("neon_selection_uid", "re1").putExtra("neon_connect_after", true))
        controller.newIntent(intent("NEON_APPLY_SELECTION").putExtra("neon_selection_uid", "re2").putExtra("neon_connect_after", false))
        ConnectHarness.settle(3_000)
        assertTrue(ConnectHarness.sent.isEmpty())
        assertFalse(a.connectPending || a.tunnelUp)
        assertEquals("re2", VpnPrefs.selectedServerUid)
    }

    /**
     * Off Wi-Fi in always-whitelist mode the cascade runs only the submarine and mobile steps:
     * the answering Hysteria and Reality VPN servers are never started; the mobile x5 server is,
     * fails its probe (hidden SOCKS greeting) and is stopped; the cascade ends with nothing connected.
     */
    @Test
    fun offWifiCascadeSkipsHysteriaAndRealityVpn() {
        ServerSocket(0).use { x5 ->
            val controller = ConnectHarness.start({ p ->
                ConnectHarness.config(server("hy1", "hysteria2", p), server("re1", "reality", p), server("m1", "reality", x5.localPort, "x5"))
            })
            val a = controller.get().also { activities += it }
            val cm = AppHarness.context.getSystemService(ConnectivityManager::class.java)!!
            val cellular = ShadowNetworkCapabilities.newInstance()
            shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(cellular).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, cellular)
            assertTrue(VpnPrefs.isAlwaysWhitelistMode)

            controller.newIntent(intent("QUICK_CONNECT"))
            assertTrue(ConnectHarness.settle(20_000) { a.cascadeJob?.isCompleted == true })
            val started = ConnectHarness.sent.filter { it.action == "com.soltanex.START_VPN" }.map { it.getIntExtra("vpn_port", 0) }
            assertEquals(listOf(x5.localPort), started)
            assertEquals("STOP_VPN", ConnectHarness.actions().last())
            assertFalse(MyVpnService.isRunning)
            assertTrue("a failed server is skipped for a while", "m1" in a.failedServers)
            assertEquals("", VpnPrefs.prefs.getString("last_cascade_step", null))
        }
    }

    /**
     * The activity that connected headless has closed (destroyed, as Android does after finish);
     * a network change the service reports still reaches its session, and auto-select reconnects.
     */
    @Test
    fun networkChangeAfterActivityClosedReconnects() {
        val controller = ConnectHarness.start({ p -> ConnectHarness.config(server("hy1", "hysteria2", p)) })
        val a = controller.get().also { activities += it }
        controller.newIntent(intent("QUICK_CONNECT"))
        assertTrue(ConnectHarness.settle(10_000) { a.tunnelUp && !a.connectPending })
        assertTrue(ConnectHarness.settle(1_000) { a.isFinishing })
        controller.pause().stop().destroy()
        ConnectHarness.sent.clear()

        MyVpnService.serviceInstance!!.bridgeNetChange("test")
        assertTrue(ConnectHarness.settle(8_000) { "START_HEV" in ConnectHarness.actions() && !a.connectPending })
        assertEquals(listOf("STOP_HEV", "STOP_XRAY", "STOP_VPN", "START_VPN", "START_XRAY", "START_HEV"), ConnectHarness.actions())
        assertTrue(a.tunnelUp)
    }

    /** A network change under a chosen Reality server reconnects that server (its fast switch), not the Hysteria tier. */
    @Test
    fun networkChangeKeepsTheChosenServer() {
        val controller = ConnectHarness.start({ p -> ConnectHarness.config(server("hy1", "hysteria2", p), server("re1", "reality", p)) })
        val a = controller.get().also { activities += it }
        controller.newIntent(intent("NEON_APPLY_SELECTION").putExtra("neon_selection_uid", "re1").putExtra("neon_connect_after", true))
        assertTrue(ConnectHarness.settle(10_000) { a.started && !a.connectPending })
        ConnectHarness.sent.clear()

        MyVpnService.serviceInstance!!.bridgeNetChange("test")
        assertTrue(ConnectHarness.settle(8_000) { "START_HEV" in ConnectHarness.actions() })
        assertEquals("k-re1", ConnectHarness.sent.first { it.action == "com.soltanex.START_VPN" }.getStringExtra("vpn_pbk"))
        assertFalse(ConnectHarness.sent.any { it.hasExtra("hy_host") })
    }

    /** A failed server is skipped for five minutes from its last failure, then tried again. */
    @Test
    fun failedServersExpireAfterFiveMinutes() {
        val set = ExpiringStringSet()
        @Suppress("UNCHECKED_CAST")
        val stamps = ExpiringStringSet::class.java.getDeclaredField("timestamps").apply { isAccessible = true }.get(set) as ConcurrentHashMap<String, Long>
        set.add("a")
        set.add("b")
        stamps["a"] = System.currentTimeMillis() - 300_001
        stamps["b"] = System.currentTimeMillis() - 299_000
        assertFalse("a" in set)
        assertTrue("b" in set)
        assertEquals(setOf("b"), stamps.keys)
        set.add("b")
        assertTrue(System.currentTimeMillis() - stamps["b"]!! < 1_000)
    }
}
