package app.connect

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.Application
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.soltanex.R
import app.vpn.StageResult
import app.vpn.TunnelConfigs
import app.vpn.VpnMode
import app.vpn.VpnPrefs
import com.soltanex.InternalDualFixtureActivity
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import com.soltanex.neon.NeonActivity
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import testutil.AppHarness
import testutil.ConnectHarness
import testutil.ConnectHarness.actions
import testutil.ConnectHarness.intent
import testutil.ConnectHarness.server
import testutil.NeonHarness
import testutil.NeonHarness.click
import testutil.NeonHarness.waitFor
import testutil.ServiceHarness
import vpnr.Vpnr

/**
 * The connect jobs as a user starts them: the home tab's and tile's intents, the server picker's
 * selection, the health loop. Hidden strings (the empty SOCKS greeting) make every tunnel probe
 * fail, so only the commits that need no probe can succeed (see each test).
 */
@RunWith(RobolectricTestRunner::class)
class ConnectJobsTest {
    private val activities = mutableListOf<MainActivity>()

    @After
    fun tearDown() = ConnectHarness.tearDown(*activities.toTypedArray())

    private fun status(a: MainActivity) = a.findViewById<TextView>(R.id.vpnr)!!.text.toString()

    /** A device's session MainActivity for [config] and, opened over it, the device's NeonActivity. */
    private fun withNeon(config: (Int) -> String): Pair<ActivityController<MainActivity>, NeonActivity> {
        NeonHarness.freshDevice()
        val controller = ConnectHarness.start(config).also { activities += it.get() }
        return controller to NeonHarness.launch().get().also { check(waitFor(it, "Профиль")) }
    }

    /** The home tab's connect, on [controller]'s instance, committed. */
    private fun connect(controller: ActivityController<MainActivity>) {
        controller.newIntent(intent("QUICK_CONNECT"))
        assertTrue(ConnectHarness.settle(10_000) { controller.get().tunnelUp && !controller.get().connectPending })
    }

    private fun notificationText(): String? {
        val nm = AppHarness.context.getSystemService(NotificationManager::class.java)!!
        return shadowOf(nm).allNotifications.lastOrNull()?.extras?.getString(Notification.EXTRA_TEXT)
    }

    /** Auto-select on Wi-Fi, after the VPN consent, commits the optimistic Hysteria tier. */
    @Test
    fun autoSelectConnectsAfterConsent() {
        val controller = ConnectHarness.start({ p -> ConnectHarness.config(server("hy1", "hysteria2", p)) }, consent = false)
        val a = controller.get().also { activities += it }
        controller.newIntent(intent("QUICK_CONNECT"))
        assertTrue(ConnectHarness.settle(5_000) { ShadowDialog.getLatestDialog()?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ConnectHarness.settle(1_000)
        val consent = shadowOf(a).nextStartedActivityForResult
        assertEquals("android.net.vpn.action.CONSENT", consent.intent.action)
        assertFalse("waits for the consent", a.isFinishing)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null)

        assertTrue(ConnectHarness.settle(10_000) { a.tunnelUp && !a.connectPending })
        assertEquals(VpnMode.HYSTERIA, a.vpnMode)
        assertEquals(listOf("START_VPN", "START_XRAY", "START_HEV"), actions().takeLast(3))
        assertTrue(MyVpnService.isRunning)
        assertTrue("the core serves SOCKS", ConnectHarness.answers(MyVpnService.activeSocksPort))
        assertEquals("Подключено", status(a))
        assertEquals("⚡ Hysteria", notificationText())
        assertEquals("hy1", VpnPrefs.prefs.getString("active_server_name", ""))
        assertEquals("hysteria", VpnPrefs.prefs.getString("last_cascade_step", ""))
        assertTrue(VpnPrefs.isVpnUserWantsOn)
    }

    /**
     * Auto-select where the server answers but its tunnel does not (the hidden SOCKS greeting fails
     * every probe): the headless instance closes and is destroyed, every cascade step fails, and with
     * the app in the background the failure reaches the user as an alert.
     */
    private fun failedConnect(): Notification {
        shadowOf(AppHarness.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val controller = ConnectHarness.start({ p -> ConnectHarness.config(server("re1", "reality", p)) })
        val a = controller.get().also { activities += it }
        controller.newIntent(intent("QUICK_CONNECT"))
        assertTrue(ConnectHarness.settle(2_000) { a.isFinishing })
        controller.pause().stop().destroy()
        // Android then counts the app as in the background.
        val am = AppHarness.context.getSystemService(ActivityManager::class.java)!!
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo(AppHarness.context.packageName, 0, null).apply { importance = IMPORTANCE_CACHED }))
        val nm = AppHarness.context.getSystemService(NotificationManager::class.java)!!
        assertTrue(ConnectHarness.settle(15_000) { shadowOf(nm).allNotifications.any { it.channelId == "VPNR_ALERTS" } })
        return shadowOf(nm).allNotifications.first { it.channelId == "VPNR_ALERTS" }
    }

    /** The end of a failed auto-select: the alert opens MainActivity with the failure dialog; "Повторить тест" runs the cascade again. */
    @Test
    fun failedConnectAlertOpensTheFailureDialog() {
        val alert = failedConnect()
        val b = Robolectric.buildActivity(MainActivity::class.java, shadowOf(alert.contentIntent).savedIntent).setup().get().also { activities += it }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Не удалось подключиться", shadowOf(dialog).title)
        assertEquals(listOf("Бункер", "Повторить тест", "Отправить логи"),
            listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE).map { dialog.getButton(it).text.toString() })
        assertEquals("Отключено", status(b))
        ConnectHarness.sent.clear()
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        val cancel = b.findViewById<Button>(R.id.connect_cancel)!!
        assertTrue("the search offers its cancel button", ConnectHarness.settle(3_000) { cancel.visibility == View.VISIBLE })
        assertTrue(ConnectHarness.settle(15_000) { ShadowDialog.getLatestDialog().let { it !== dialog && it.isShowing } })
        assertEquals("the cascade tried the server again", listOf("START_VPN", "START_XRAY", "START_HEV"), actions().take(3))
        assertEquals("Не удалось подключиться", status(b))
        assertEquals(View.GONE, cancel.visibility)
        assertFalse(b.isFinishing)
    }

    /** A server picked after a connect that failed connects. */
    @Test
    fun pickAfterAFailedConnectConnects() {
        failedConnect()
        val b = Robolectric.buildActivity(MainActivity::class.java, intent("NEON_APPLY_SELECTION").putExtra("neon_selection_uid", "re1")
            .putExtra("neon_selection_auto", false).putExtra("neon_connect_after", true)).setup().get().also { activities += it }
        assertTrue(ConnectHarness.settle(10_000) { b.started && !b.connectPending })
        assertEquals(VpnMode.VPN_REALITY, b.vpnMode)
    }

    /** The picker's selection of a Reality server connects to that server (no probe). */
    @Test
    fun chosenRealityServerConnects() {
        val controller = ConnectHarness.start({ p -> ConnectHarness.config(server("hy1", "hysteria2", p), server("re1", "reality", p)) })
        val a = controller.get().also { activities += it }
        // Status notifications switched off in the settings.
        VpnPrefs.prefs.edit().putBoolean("show_notifications", false).apply()
        controller.newIntent(intent("NEON_APPLY_SELECTION").putExtra("neon_selection_uid", "re1")
            .putExtra("neon_selection_auto", false).putExtra("neon_connect_after", true))

        assertTrue(ConnectHarness.settle(10_000) { a.started && !a.connectPending })
        assertEquals(VpnMode.VPN_REALITY, a.vpnMode)
        val start = ConnectHarness.sent.first { it.action == "com.soltanex.START_VPN" }
        assertTrue(start.getBooleanExtra("vpn_mode", false))
        assertEquals(ConnectHarness.port, start.getIntExtra("vpn_port", 0))
        assertEquals("example.com", start.getStringExtra("vpn_sni"))
        assertEquals("k-re1", start.getStringExtra("vpn_pbk"))
        assertEquals("Подключено", status(a))
        assertEquals("VPNR: подключение…", notificationText())
        assertEquals("re1", VpnPrefs.prefs.getString("active_server_name", ""))
        assertFalse(VpnPrefs.isAutoSelectServer)
        assertTrue("a headless start closes", a.isFinishing)
        assertTrue("the session's heartbeat reaches the backend with its mode", ConnectHarness.settle(5_000) {
            AppHarness.backend.heartbeats.any { it.hwid == a.hwid && JSONObject(it.body).optString("mode") == "reality" }
        })
    }

    /** The service notification, tapped while connected, opens MainActivity showing the session. */
    @Test
    fun serviceNotificationOpensTheSessionState() {
        val controller = ConnectHarness.start({ p -> ConnectHarness.config(server("hy1", "hysteria2", p)) })
        val a = controller.get().also { activities += it }
        controller.newIntent(intent("QUICK_CONNECT"))
        assertTrue(ConnectHarness.settle(10_000) { a.tunnelUp && a.isFinishing })
        controller.pause().stop().destroy()
        val nm = AppHarness.context.getSystemService(NotificationManager::class.java)!!
        val tap = shadowOf(shadowOf(nm).allNotifications.first { it.channelId == "VPNR_SERVICE" }.contentIntent).savedIntent
        val b = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get().also { activities += it }
        assertEquals("Подключено", status(b))
    }

    /** The internal dual fixture, started for a dual profile whose name is not its uid, connects it. */
    @Test
    fun dualFixtureConnectsItsProfile() {
        val dual = """{"uid":"dual-1","name":"Dual","dual":{"version":1,"upload":{"":"10.0.0.1"},"download":{"":"10.0.0.2"},"path":"/d","min_post_interval_ms":5}}"""
        val controller = ConnectHarness.start({ p -> """{"app_servers":[${server("re1", "reality", p)}],"submarine_servers":[$dual]}""" })
        val a = controller.get().also { activities += it }
        // The config was fetched at an earlier connect.
        TunnelConfigs.getInstance(AppHarness.context, a.hwid).fetchConfig()
        val app = shadowOf(AppHarness.context as Application)
        Robolectric.buildActivity(InternalDualFixtureActivity::class.java,
            Intent(AppHarness.context, InternalDualFixtureActivity::class.java).putExtra("profile_uid", "dual-1")).setup()
        assertTrue(ConnectHarness.settle(3_000) { app.peekNextStartedActivity()?.action == "com.soltanex.QUICK_CONNECT" })
        controller.newIntent(app.nextStartedActivity)
        assertTrue(ConnectHarness.settle(10_000) { a.vpnMode == VpnMode.SUBMARINE && a.tunnelUp })
        assertEquals("🚤 Подводная лодка", notificationText())
    }

    /**
     * A Bunker session started headless (its activity closed), then the home tab's
     * disconnect, which opens a new instance: services, core and TURN stop, and the first
     * instance's heartbeat, which would bring TURN back, ends.
     */
    @Test
    fun disconnectStopsBunkerSession() {
        val controller = ConnectHarness.start({ p -> ConnectHarness.config(server("re1", "reality", p)) })
        val a = controller.get().also { activities += it }
        VpnPrefs.prefs.edit().putString("bunker_peer_addr", "127.0.0.1:${ConnectHarness.port}").apply()
        controller.newIntent(intent("NEON_APPLY_SELECTION").putExtra("neon_selection_uid", "bunker").putExtra("neon_connect_after", true))
        assertTrue(ConnectHarness.settle(12_000) { a.vpnMode == VpnMode.BUNKER && a.tunnelUp })
        assertTrue(Vpnr.isTurnRunning())
        assertTrue(a.bunkerJob!!.isActive)
        assertEquals("Бункер", notificationText())
        assertTrue(a.isFinishing)
        val socks = MyVpnService.activeSocksPort

        ConnectHarness.sent.clear()
        val b = Robolectric.buildActivity(MainActivity::class.java, intent("QUICK_DISCONNECT")).setup().get().also { activities += it }
        ConnectHarness.settle(1_000) { !MyVpnService.isRunning }
        assertTrue(actions().containsAll(listOf("STOP_HEV", "STOP_XRAY", "STOP_VPN")))
        assertFalse(MyVpnService.isRunning)
        assertFalse("the core's SOCKS port is closed", ConnectHarness.answers(socks))
        assertFalse(Vpnr.isTurnRunning())
        assertFalse(a.bunkerJob!!.isActive)
        assertFalse(a.tunnelUp)
        assertEquals(VpnMode.NONE, a.vpnMode)
        assertFalse(VpnPrefs.isVpnUserWantsOn)
        assertEquals("Отключено", status(b))
    }

    /**
     * The core dies (its SOCKS port stops listening). The health loop waits on the first
     * closed tick; once the port has been silent for 25 s it reconnects, and auto-select commits
     * again. The 15 s start grace and the 25 s of silence are moved back instead of waited for.
     */
    /** A Bunker chosen in the open app without a VK token offers VK sign-in; VK's token starts it. */
    @Test
    fun bunkerVkSignInKeepsTheTokenAndStartsTheBunker() {
        val controller = ConnectHarness.start({ p -> ConnectHarness.config(server("re1", "reality", p)) })
        val a = controller.get().also { activities += it }
        VpnPrefs.prefs.edit().putString("bunker_peer_addr", "127.0.0.1:${ConnectHarness.port}").apply()
        VpnPrefs.setAutoSelectServer(false)
        VpnPrefs.setSelectedServerUid("bunker")
        a.connect()
        assertTrue(ConnectHarness.settle(5_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ConnectHarness.settle(500)
        assertFalse(Vpnr.isTurnRunning() || a.vpnMode == VpnMode.BUNKER)
        val web = shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).view as WebView
        val redirect = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://oauth.vk.com/blank.html#access_token=vk-token&expires_in=0")
            override fun isForMainFrame() = true
            override fun isRedirect() = true
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, redirect))
        assertEquals("vk-token", VpnPrefs.bunkerVkToken)
        assertTrue(ConnectHarness.settle(12_000) { a.vpnMode == VpnMode.BUNKER && Vpnr.isTurnRunning() })
    }

    @Test
    fun deadSocksPortTriggersReconnect() {
        val controller = ConnectHarness.start({ p -> ConnectHarness.config(server("hy1", "hysteria2", p)) })
        val a = controller.get().also { activities += it }
        controller.newIntent(intent("QUICK_CONNECT"))
        assertTrue(ConnectHarness.settle(10_000) { a.tunnelUp && !a.connectPending })
        Vpnr.stopXray()
        a.connectStartMillis -= 15_000
        ConnectHarness.sent.clear()

        assertTrue(ConnectHarness.settle(6_000) { a.socksSilentSinceMillis != 0L })
        ConnectHarness.settle(500)
        assertTrue("no reconnect before 25 s", ConnectHarness.sent.isEmpty())
        a.socksSilentSinceMillis -= 25_000
        assertTrue(ConnectHarness.settle(15_000) { "START_HEV" in actions() && a.tunnelUp && !a.connectPending })
        assertEquals(listOf("STOP_HEV", "STOP_XRAY", "STOP_VPN"), actions().take(3))
        assertEquals(VpnMode.HYSTERIA, a.vpnMode)
        assertTrue("the core serves again", ConnectHarness.answers(MyVpnService.activeSocksPort))
    }

    /**
     * The tunnel probe through the local SOCKS port. Without a session it fails at the
     * config stage; with a core up the SOCKS greeting is a hidden string, so it cannot pass.
     */
    @Test
    fun tunnelProbeReportsWhereItFailed() {
        val controller = ConnectHarness.start({ p -> ConnectHarness.config(server("hy1", "hysteria2", p)) })
        val a = controller.get().also { activities += it }
        val none: StageResult = MainActivity.probeConnectivity()
        assertFalse(none.ok)
        assertEquals("config", none.stage)
        assertFalse(MainActivity.verifySwitchConnectivity(a))
        assertTrue(a.lastVerifyFailureReason.contains("invalid SOCKS port"))
    }

    /** A config changed on the backend is what the next connect uses and the Серверы tab lists. */
    @Test
    fun changedConfigIsUsedByTheNextConnectAndTheServersTab() {
        val config = { hy: String -> { p: Int -> ConnectHarness.config(server("re1", "reality", p), server(hy, "hysteria2", p)) } }
        val (controller, neon) = withNeon(config("hyA"))
        connect(controller)
        assertEquals(listOf("re1", "hyA"), controller.get().appServers.map { it.uid })
        AppHarness.backend.configJson = config("hyB")(ConnectHarness.port)
        connect(Robolectric.buildActivity(MainActivity::class.java).setup().also { activities += it.get() })
        assertEquals("hyB", VpnPrefs.prefs.getString("active_server_name", ""))
        click(neon, "Серверы")
        assertTrue(waitFor(neon, "hyB"))
        assertFalse("hyA" in NeonHarness.texts(neon))
    }

    /** The about sheet's Hysteria CC, submarine pace and XUDP are in the configs the next starts hand the core. */
    @Test
    fun aboutSheetTuningReachesTheCoreConfigs() {
        val sub = """{"uid":"sub","name":"sub","domain":"sub.test","forced_ip":"127.0.0.1"}"""
        val (controller, neon) = withNeon { p -> ConnectHarness.config(server("hy1", "hysteria2", p)).dropLast(1) + ""","submarine_servers":[$sub]}""" }
        click(neon, "Профиль")
        click(neon, "О программе")
        click(neon, "CC: BBR standard → Reno")
        click(neon, "20 ms")
        click(neon, "4")
        connect(controller)
        assertTrue(Vpnr.config!!.contains(""""congestion":"reno""""))
        Robolectric.buildActivity(MainActivity::class.java, intent("NEON_APPLY_SELECTION").putExtra("neon_selection_uid", "sub")
            .putExtra("neon_connect_after", true)).setup().also { activities += it.get() }
        assertTrue(ConnectHarness.settle(15_000) { "START_SUBMARINE_XRAY" in actions() })
        assertTrue(Vpnr.config!!.contains(""""scMinPostsIntervalMs":20""") && Vpnr.config!!.contains(""""xudpConcurrency":4"""))
    }

    /** UDP the core relayed (as hev hands it on) is in the UDP section of the report "Отправить HEV-диагностику" uploads. */
    @Test
    fun hevDiagnosticsReportHoldsTheCoreUdpRelays() {
        val (controller, neon) = withNeon { p -> ConnectHarness.config(server("hy1", "hysteria2", p)) }
        connect(controller)
        val echo = DatagramSocket(0, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) { DatagramPacket(ByteArray(64), 64).also { echo.receive(it); echo.send(it) } }
        assertArrayEquals("ping".toByteArray(), ServiceHarness.udpThroughSocks(echo.localPort, "ping".toByteArray()))
        click(neon, "Профиль")
        click(neon, "О программе")
        click(neon, "Отправить HEV-диагностику")
        val send = NeonHarness.started(neon).last { it.action == "com.soltanex.NEON_SEND_LOGS" }
        activities += Robolectric.buildActivity(MainActivity::class.java, send).setup().get()
        val lines = listOf("up 4 bytes to", "down 4 bytes from").map { "source=core udp $it 127.0.0.1:${echo.localPort}" }
        assertTrue(ConnectHarness.settle(30_000) {
            AppHarness.backend.logs.any { log -> lines.all { it in log.body.substringAfter("=== udp_path_diag ===") } }
        })
    }
}
