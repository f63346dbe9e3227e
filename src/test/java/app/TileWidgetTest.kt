/*
 * Checks the entry points outside the main screen under Robolectric: the quick settings tile, the
 * home screen widget, the dual-profile activity and MyVpnService's alert notifications. A connect
 * request travels as QUICK_CONNECT through the service to MainActivity. A disconnect goes as
 * QUICK_DISCONNECT straight to MainActivity, which answers with STOP_* service starts that
 * runMainActivity delivers back into the same ServiceController. setUp clears isRunning and
 * tearDown resets ServiceHarness, so service state set in one test does not reach the next.
 */
package app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.service.quicksettings.Tile
import android.widget.TextView
import app.soltanex.R
import app.vpn.AcceptedConfig
import app.vpn.ConfigRepository
import app.vpn.ConfigSnapshot
import app.vpn.DualEndpoint
import app.vpn.SubmarineDualConfig
import app.vpn.SubmarineEndpoint
import app.vpn.SubmarineSnapshot
import app.vpn.TunnelConfigs
import app.vpn.VpnPrefs
import com.soltanex.InternalDualFixtureActivity
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import com.soltanex.VpnTileService
import com.soltanex.neon.NeonWidgetReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import testutil.AppHarness
import testutil.AppHarness.context
import testutil.AppHarness.settle
import testutil.ServiceHarness
import testutil.ServiceHarness.send
import testutil.ServiceHarness.service

@RunWith(RobolectricTestRunner::class)
class TileWidgetTest {
    /**
     * The shadow of the application, used to read and clear the services and activities the code
     * under test started.
     */
    private val app get() = shadowOf(context as Application)

    @After
    fun tearDown() = ServiceHarness.reset()

    @Before
    fun setUp() {
        AppHarness.setUp()
        MyVpnService.isRunning = false
    }

    /** MainActivity run with [intent] (QUICK_DISCONNECT): its STOP_* actions go to [controller]. */
    private fun runMainActivity(intent: Intent, controller: ServiceController<MyVpnService>) {
        // Clears older starts so that only MainActivity's starts are replayed. Each one is
        // delivered in order to the running service with flags 0 and start id 3.
        app.clearStartedServices()
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        generateSequence { app.nextStartedService }.forEach { controller.withIntent(it).startCommand(0, 3) }
    }

    @Test
    fun tileShowsTheStateAndToggles() {
        // With no tunnel up, the tile reads inactive.
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        // Down: QUICK_CONNECT goes through the service to MainActivity's connect.
        val quick = app.nextStartedService
        assertEquals("com.soltanex.QUICK_CONNECT", quick.action)
        service().withIntent(quick).startCommand(0, 1)
        assertEquals("com.soltanex.QUICK_CONNECT", app.nextStartedActivity.action)

        // START_VPN and START_XRAY bring the service up, and the tile then reads active.
        val controller = service().send("START_VPN").send("START_XRAY")
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        // A click on the active tile starts MainActivity directly with QUICK_DISCONNECT, and
        // replaying its stops ends the service.
        val disconnect = app.nextStartedActivity
        assertEquals("com.soltanex.QUICK_DISCONNECT", disconnect.action)
        runMainActivity(disconnect, controller)
        assertFalse(MyVpnService.isRunning)
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun widgetShowsTheStateAndItsTapToggles() {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // createWidget places one widget of this layout. The text lambda reads its status view
        // anew on each call, and the settle waits for the first draw.
        val id = widgets.createWidget(NeonWidgetReceiver::class.java, R.layout.neon_widget)
        val text = { widgets.getViewFor(id).findViewById<TextView>(R.id.widget_status)!!.text.toString() }
        assertTrue(settle(3000) { text() == "VPNR: отключено" })
        // The service's state change redraws every placed widget.
        val controller = service().send("START_VPN")
        assertTrue(settle(3000) { text() == "VPNR: подключено" })
        // A tap on the status view starts QUICK_DISCONNECT. Replaying MainActivity's stops turns
        // the text back to the disconnected one.
        widgets.getViewFor(id).findViewById<TextView>(R.id.widget_status)!!.performClick()
        assertTrue(settle(3000) { app.peekNextStartedActivity()?.action == "com.soltanex.QUICK_DISCONNECT" })
        runMainActivity(app.nextStartedActivity, controller)
        assertTrue(settle(3000) { text() == "VPNR: отключено" })
    }

    @Test
    fun internalDualFixtureStartsItsProfile() {
        // Both legs of the single dual profile share one endpoint.
        val leg = SubmarineEndpoint("dual.test", "192.0.2.1")
        val dual = SubmarineSnapshot("dual-1", "Dual", true, DualEndpoint(SubmarineDualConfig(1, leg, leg, "/d", 0, false)))
        val snapshot = ConfigSnapshot("{}", "h", null, "[]", "[]", listOf(dual), emptyList(), "[]", "{}", "", "", emptySet(), emptySet(), null)
        TunnelConfigs.instance = null
        // The snapshot is written into the repository's private cachedConfig by reflection, so the
        // activity finds dual-1 without any fetch.
        val repository = TunnelConfigs.getInstance(context, "test")
        ConfigRepository::class.java.getDeclaredField("cachedConfig").apply { isAccessible = true }
            .set(repository, AcceptedConfig(snapshot, "cache", "CACHE", 0L))
        try {
            fun start(uid: String) = Robolectric.buildActivity(
                InternalDualFixtureActivity::class.java,
                Intent(context, InternalDualFixtureActivity::class.java).putExtra("profile_uid", uid),
            ).setup()
            app.clearStartedServices()
            // An unknown uid, then the profile without VPN consent: nothing starts.
            start("missing")
            start("dual-1")
            settle(1000)
            assertNull(app.nextStartedService)
            // setPrepareResult(null) makes VpnService.prepare report consent as given. The
            // activity then stores the profile as the selected server, turns automatic choice off
            // and starts QUICK_CONNECT.
            ShadowVpnService.setPrepareResult(null)
            start("dual-1")
            assertTrue(settle(3000) { app.peekNextStartedService()?.action == "com.soltanex.QUICK_CONNECT" })
            assertEquals("dual-1", VpnPrefs.selectedServerUid)
            assertFalse(VpnPrefs.isAutoSelectServer)
        } finally {
            TunnelConfigs.instance = null
        }
    }

    @Test
    fun alertsGetTheirOwnIdAndNeedThePermission() {
        val nm = shadowOf(context.getSystemService(NotificationManager::class.java)!!)
        app.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Two alerts give two notifications, so the second does not replace the first. Each
        // notification carries its text as the single entry of EXTRA_MESSAGES.
        MyVpnService.showAlert(context, "first")
        MyVpnService.showAlert(context, "second")
        val messages = nm.allNotifications.map { n ->
            (n.extras.getParcelableArray(Notification.EXTRA_MESSAGES)!!.single() as Bundle).getCharSequence("text").toString()
        }
        assertEquals(setOf("first", "second"), messages.toSet())
        // Without the permission a third alert posts nothing, and the count stays at 2.
        app.denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        MyVpnService.showAlert(context, "third")
        assertEquals(2, nm.allNotifications.size)
    }
}
