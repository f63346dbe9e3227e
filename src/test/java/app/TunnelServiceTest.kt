package app

import android.app.Application
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import app.vpn.DiagnosticsLogger
import app.vpn.Event
import app.vpn.EventCode
import app.vpn.LegacyEndpoint
import app.vpn.SubmarineSnapshot
import app.vpn.TunnelConfigs
import app.vpn.TunnelPhase
import app.vpn.TunnelStateMachine
import app.vpn.TurnTaskRunnable
import app.vpn.VpnLogger
import app.vpn.VpnPrefs
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import com.soltanex.WakeJobService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import testutil.AppHarness
import testutil.AppHarness.context
import testutil.ServiceHarness.events
import testutil.ServiceHarness
import testutil.ServiceHarness.send
import testutil.ServiceHarness.service
import testutil.ServiceHarness.throughSocks
import vpn.events.NetworkCallbackDispatcher
import vpnr.Vpnr
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TunnelServiceTest {
    @After
    fun tearDown() = ServiceHarness.reset()

    @Before
    fun setUp() {
        AppHarness.setUp()
        shadowOf(context as Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun echoServer(): Int {
        val server = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { server.accept().use { c -> c.getInputStream().copyTo(c.getOutputStream()) } }
        return server.localPort
    }

    /** START_VPN, START_XRAY, START_HEV as MainActivity sends them for a Reality server; then STOP_VPN. */
    @Test
    fun startActionsBringTheTunnelUpAndStopTakesItDown() {
        val controller = service()
            .send("START_VPN") { putExtra("vpn_mode", true).putExtra("vpn_host", "reality.test").putExtra("vpn_port", 443) }
            .send("START_XRAY") { putExtra("vpn_mode", true).putExtra("vpn_host", "reality.test").putExtra("vpn_port", 443) }
            .send("START_HEV") { putExtra("sfu_mode", false) }
        val svc = controller.get()
        assertTrue(MyVpnService.isRunning)
        val nm = context.getSystemService(NotificationManager::class.java)!!
        assertEquals("VPNR: подключение…", shadowOf(nm).getNotification(1).extras.getCharSequence("android.text").toString())
        assertNotNull(context.getSystemService(JobScheduler::class.java)!!.getPendingJob(7301))
        // No TUN under Robolectric: the core still serves SOCKS, hev reports its failure.
        assertEquals(listOf("TUN_UNAVAILABLE", "CORE_STARTED", "HEV_FAILED"), events())
        val port = MyVpnService.activeSocksPort
        val payload = ByteArray(1000) { it.toByte() }
        assertArrayEquals(payload, throughSocks(echoServer(), payload))

        MyVpnService.serviceInstance!!.updateNotification("⚡ Hysteria") // MainActivity.updateServiceNotification
        assertEquals("⚡ Hysteria", shadowOf(nm).getNotification(1).extras.getCharSequence("android.text").toString())

        // MainActivity.stopAllServices: the traffic is added to the totals once.
        controller.send("STOP_HEV").send("STOP_XRAY").send("STOP_VPN")
        assertFalse(MyVpnService.isRunning)
        assertFalse(Vpnr.isBunkerTunnelAlive(port))
        assertTrue(shadowOf(svc).isStoppedBySelf)
        assertNull(shadowOf(nm).getNotification(1))
        assertNull(context.getSystemService(JobScheduler::class.java)!!.getPendingJob(7301))
        assertEquals(1000L, VpnPrefs.totalUpload)
        assertEquals(1000L, VpnPrefs.totalDownload)
        assertEquals("STOPPED", events().last())
    }

    /** MainActivity.startHysteriaInline's extras: the core runs for the Hysteria server. */
    @Test
    fun hysteriaStartRunsTheCoreInHysteriaMode() {
        val hysteria: android.content.Intent.() -> Unit = {
            putExtra("vpn_mode", false).putExtra("hysteria_mode", true).putExtra("hy_host", "hy.test").putExtra("hy_port", 8443)
                .putExtra("hy_password", "pw").putExtra("sfu_mode", true)
        }
        service().send("START_VPN", hysteria).send("START_XRAY", hysteria)
        assertEquals(listOf("HYSTERIA", "HYSTERIA"), events("mode"))
        assertEquals("CORE_STARTED", events().last())
        assertTrue(Vpnr.isBunkerTunnelAlive(MyVpnService.activeSocksPort))
    }

    /** START_SUBMARINE_XRAY as MainActivity.startSubmarineInline sends it; a bad snapshot fails the run. */
    @Test
    fun submarineStartNeedsAValidSnapshot() {
        val snapshot = TunnelConfigs.serializeSnapshot(SubmarineSnapshot("sub-1", "Sub", true, LegacyEndpoint("sub.test", null, false)))
        val controller = service().send("START_VPN") { putExtra("submarine_mode", true) }
            .send("START_SUBMARINE_XRAY") { putExtra("submarine_runtime_snapshot", "{}") }
        assertEquals("CORE_FAILED", events().last())
        // The caller's next try starts a new run.
        controller.send("START_VPN") { putExtra("submarine_mode", true) }
            .send("START_SUBMARINE_XRAY") { putExtra("submarine_resolved_ip", "192.0.2.7").putExtra("submarine_runtime_snapshot", snapshot) }
        assertEquals("CORE_STARTED", events().last())
        assertEquals("UpstreamReady", events("phase").last())
        assertEquals("SUBMARINE", events("mode").last())
        assertTrue(Vpnr.isBunkerTunnelAlive(MyVpnService.activeSocksPort))
    }

    private fun received() = VpnLogger.snapshot().count { "WAKE_RECONNECT broadcast received" in it }

    private fun network(id: Int, transport: Int, cm: ConnectivityManager) = ShadowNetwork.newInstance(id).also {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        shadowOf(cm).setNetworkCapabilities(it, caps)
    }

    @Test
    fun networkChangeReachesMainActivityOncePerDebounce() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val svc = service().send("START_VPN").get()
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val callback = shadowOf(cm).networkCallbacks.filterIsInstance<NetworkCallbackDispatcher>().single()
        val cell = network(11, NetworkCapabilities.TRANSPORT_CELLULAR, cm)
        val eth = network(12, NetworkCapabilities.TRANSPORT_ETHERNET, cm)
        // Inside the grace window after registration only the handle is recorded.
        callback.onAvailable(cell)
        assertEquals(0, svc.netEventGen)
        svc.netCbRegisteredAt = 0L
        val before = received()
        callback.onAvailable(eth)
        callback.onAvailable(cell) // a second change inside the debounce window starts nothing
        assertEquals(1, svc.netEventGen)
        assertTrue(AppHarness.settle(3000) { received() > before })
        AppHarness.settle(1000)
        assertEquals(1, received() - before)
        // Past the debounce window the next change is reported again.
        svc.lastNetChangeMs -= svc.NET_DEBOUNCE_MS
        callback.onAvailable(eth)
        assertTrue(AppHarness.settle(3000) { received() > before + 1 })
        assertEquals(2, events().count { it == "NETWORK_CHANGED" })
    }

    private fun runWakeJob(): android.content.Intent? {
        val app = shadowOf(context as Application)
        app.clearStartedServices()
        val job = Robolectric.buildService(WakeJobService::class.java).create().get()
        val params = JobParameters(null, null, 7301, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        assertTrue(job.onStartJob(params))
        assertTrue(AppHarness.settle(10_000) { shadowOf(job).getIsJobFinished() })
        return app.nextStartedService
    }

    @Test
    fun wakeJobAsksForReconnectOnlyWhenTheTunnelIsDead() {
        val controller = service().send("START_VPN").send("START_XRAY")
        assertNull(runWakeJob())
        Vpnr.stopXray() // the core dies under the running service
        val reconnect = runWakeJob()!!
        assertEquals("com.soltanex.WAKE_RECONNECT", reconnect.action)
        controller.withIntent(reconnect).startCommand(0, 2)
        assertEquals("NETWORK_CHANGED", events().last())
    }

    /** The bunker's TURN stop after its grace window (TurnTaskRunnable 3), and clearTurnStop cancelling it. */
    @Test
    fun turnStopsAfterTheGraceWindowUnlessCleared() {
        val listen = java.net.DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals("", Vpnr.startTurn("https://call.test/j", "127.0.0.1:9", "127.0.0.1:$listen", 1))
        fun schedule() {
            MyVpnService.turnStopRunnable = TurnTaskRunnable(3)
            MyVpnService.turnStopHandler.postDelayed(MyVpnService.turnStopRunnable!!, 60_000L)
        }
        schedule()
        MyVpnService.clearTurnStop(context)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(Vpnr.isTurnRunning())
        schedule()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertFalse(Vpnr.isTurnRunning())
        assertNull(MyVpnService.turnStopRunnable)
    }

    @Test
    fun stateMachineGenerationsGuardLateCallbacks() {
        val sm = TunnelStateMachine()
        assertEquals(0L, sm.beginRebuild(true)) // idle: nothing to rebuild
        assertFalse(sm.requestStop())
        sm.phase = TunnelPhase.Starting
        sm.active = true
        assertTrue(sm.markUpstreamReady(0L))
        assertFalse(sm.markUpstreamReady(0L))
        assertEquals(1L, sm.beginRebuild(false))
        assertEquals(TunnelPhase.Rebuilding, sm.phase)
        assertFalse(sm.active || sm.upstreamReady)
        sm.tunnelReady = true
        sm.clearTunnelReady(0L) // a late callback of the old run
        assertTrue(sm.tunnelReady)
        assertTrue(sm.requestStop())
        assertFalse(sm.requestStop())
        assertFalse(sm.isCurrent(2L))
        assertTrue(sm.snapshot().stopping)
    }

    @Test
    fun eventFilesRotateAtTheirBudget() {
        val svc = service().get()
        val dir = java.io.File(context.noBackupFilesDir, "internal_diagnostics").apply { mkdirs() }
        (1..3).forEach { java.io.File(dir, "events.jsonl.$it").writeText("old$it") }
        java.io.File(dir, "events.jsonl").writeText("x".repeat(512 * 1024))
        DiagnosticsLogger.instance.writeEvent(svc, Event(EventCode.STOPPED, 3L, TunnelPhase.Idle, "bad mode"))
        assertEquals(listOf("STOPPED"), events())
        assertFalse(org.json.JSONObject(java.io.File(dir, "events.jsonl").readText()).has("mode"))
        assertEquals(512 * 1024L, java.io.File(dir, "events.jsonl.1").length())
        assertEquals("old1", java.io.File(dir, "events.jsonl.2").readText())
        assertEquals("old2", java.io.File(dir, "events.jsonl.3").readText())
    }
}
