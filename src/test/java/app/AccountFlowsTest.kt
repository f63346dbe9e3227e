/*
 * Drives MainActivity under Robolectric through account flows against the backend object
 * AppHarness.setUp returns. Most tests give the device a fresh android_id so its hwid is new to
 * that backend. They start MainActivity with the action a screen would send, then wait with settle
 * on a condition (a toast, a pref or a backend record) written by work off the main thread.
 * Helpers stand in for the platform and the user: they answer the camera request, feed a QR result
 * straight into the scanner's callback, resolve a browsable link through the manifest, and collect
 * dialog buttons. backend.failNext is raised before the offline cases and set back to 0 in reset,
 * up and nextLaunch.
 */
package app

import android.Manifest
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.FileProvider
import app.auth.NativeAuthTask
import app.soltanex.callbacks.DeferredDispatcher
import app.vpn.FriendPendingChecker
import app.vpn.FriendTrafficLoader
import app.vpn.ProbeApiHost
import app.vpn.TrafficRefresher
import app.vpn.TunnelConfigs
import app.vpn.VpnLogger
import app.vpn.VpnPrefs
import app.vpn.linkStatusCheck
import app.vpn.ui.ApiClient
import app.vpn.ui.MenuAction
import app.vpn.ui.RenameDeviceJob
import app.vpn.ui.UpdatePrecheck
import app.vpn.ui.loadDevices
import app.vpn.ui.readPendingUpdate
import app.vpn.ui.syncDevice
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.soltanex.MainActivity
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import testutil.AppHarness
import testutil.AppHarness.settle

/** Linking, unlinking, friends, logs, tickets, heartbeat, updates and sharing, driven as a user drives them. */
@RunWith(RobolectricTestRunner::class)
class AccountFlowsTest {
    /**
     * JUnit makes a new instance for each test, so setUp runs once per test and hands back the
     * backend the tests seed and inspect.
     */
    private val backend = AppHarness.setUp()
    private val app get() = AppHarness.context as Application

    @Before fun reset() {
        backend.failNext(0)
        // logUploadInFlight is static on MainActivity. Without this reset, a value left by an
        // earlier test in the same process would carry into the next one.
        MainActivity.logUploadInFlight.set(false)
        // FileProvider keeps the roots of the first test's data dirs in a static cache.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After fun up() = backend.failNext(0)

    /** A new device: its own android_id, so its hwid is new to the backend. */
    private fun freshDevice(): String {
        // A random android_id changes what deviceIdHash derives, so the returned hash is an hwid
        // the backend has not seen before. Tests link, pay and look up devices by that hash.
        Settings.Secure.putString(app.contentResolver, "android_id", UUID.randomUUID().toString())
        return TunnelConfigs.deviceIdHash(app)
    }

    /**
     * setup() takes the activity through create, start and resume with the given action and
     * extras. A null action gives the plain start used by nextLaunch and several tests.
     */
    private fun start(action: String? = null, extras: Intent.() -> Unit = {}): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).setAction(action).apply(extras))
            .setup().get()

    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    /**
     * The launch returns at once. Results are therefore awaited with settle on a condition, never
     * joined.
     */
    private fun io(block: suspend () -> Unit) { CoroutineScope(Dispatchers.IO).launch { block() } }
    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /** Opens the QR scanner from the bind sheet; the camera is asked for first. */
    private fun openScanner(camera: Int): MainActivity {
        // Bind action 19 makes the activity request CAMERA first. The test checks that request and
        // answers it with the given grant result.
        val activity = start("com.soltanex.NEON_BIND") { putExtra("neon_bind_action", 19) }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The callback is called directly, as the framework would call it after the user's choice.
        // It is deprecated on Activity, hence the suppression.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(camera))
        return activity
    }

    private fun scan(code: String): MainActivity {
        val activity = openScanner(PackageManager.PERMISSION_GRANTED)
        // The scanner is the view of the latest AlertDialog. Its BarcodeView keeps the decode
        // callback in a private field, read by reflection so a result can be delivered without a
        // camera frame.
        val scanner = shadowOf(dialog()).view as DecoratedBarcodeView
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }
        (callback.get(scanner.barcodeView) as BarcodeCallback)
            .barcodeResult(BarcodeResult(Result(code, null, null, BarcodeFormat.QR_CODE), null))
        return activity
    }

    @Test fun qrCodeLinksTheOtherDeviceAndAnExpiredCodeSaysSo() {
        val me = freshDevice()
        backend.linkDevice(me, "alice")
        // The code is issued for a second device id built from this one. Scanning it on this
        // linked phone ties that device to the same account.
        val activity = scan(backend.issueBindCode("tv-$me"))
        assertTrue(settle(10_000) { VpnPrefs.prefs.getString("linked_username", "") == "alice" })
        assertEquals("Устройство успешно привязано!", toast())
        assertEquals("alice", backend.userOf("tv-$me")?.name)
        assertTrue(VpnPrefs.isLinked && activity.isFinishing)
        // The first link status that says linked posts the device model.
        assertTrue(settle(5_000) { backend.deviceOf(me)?.model == Build.MANUFACTURER + " " + Build.MODEL })

        // A ttl of -1 issues a code that is already expired, so the backend refuses it and no user
        // gets that device.
        scan(backend.issueBindCode("tv2-$me", ttlMillis = -1))
        assertTrue(settle(10_000) { toast() == "Код истёк. Получите новый на устройстве" })
        assertNull(backend.userOf("tv2-$me"))
        // Without the camera no scanner shows and the headless run ends.
        val denied = openScanner(PackageManager.PERMISSION_DENIED)
        assertTrue(denied.isFinishing && dialog()?.isShowing != true)
    }

    @Test fun telegramOpensTheBotAndVkAndGoogleShowTheirFailure() {
        val me = freshDevice()
        val telegram = start("com.soltanex.NEON_BIND") { putExtra("neon_bind_action", 18) }
        // Action 18 starts an activity for a tg: link whose start parameter is apk_ followed by
        // this device's hwid.
        assertEquals("tg://resolve?domain=ExampleLinker&start=apk_$me", shadowOf(app).nextStartedActivity.dataString)
        // The activity finishes only after a short wait, so isFinishing is checked after settling
        // 700 ms.
        settle(700)
        assertTrue(telegram.isFinishing)
        val vk = start("com.soltanex.NEON_BIND") { putExtra("neon_bind_action", 20) }
        assertEquals("Ошибка VK авторизации", toast())
        assertTrue(vk.isFinishing)
        start("com.soltanex.NEON_BIND") { putExtra("neon_bind_action", 21) }
        assertEquals("Вход через Google временно недоступен", toast())

        // The finalize step a completed sign-in runs: the backend links the account.
        backend.registerAuthAccount("vk", "code-$me", "Bob")
        val activity = start()
        // The task runs on its own thread, off the main looper that settle drives. Its code must
        // match the one registerAuthAccount stored, and the unknown code below yields the failure
        // toast.
        Thread { NativeAuthTask(mapOf("code" to "code-$me"), activity, "vk", 3).run() }.start()
        assertTrue(settle(10_000) { toast() == "Привязано к VK: Bob" })
        assertTrue(settle(10_000) { VpnPrefs.prefs.getString("linked_username", "") == "Bob" })
        Thread { NativeAuthTask(mapOf("code" to "unknown"), activity, "vk", 3).run() }.start()
        assertTrue(settle(10_000) { toast() == "Ошибка привязки" })
    }

    @Test fun unlinkClearsTheLink() {
        val me = freshDevice()
        backend.linkDevice(me, "carol")
        VpnPrefs.setLinked(true)
        val activity = start("com.soltanex.NEON_UNLINK")
        assertTrue(settle(10_000) { toast() == "Устройство удалено" })
        assertFalse(VpnPrefs.isLinked)
        assertNull(backend.userOf(me))
        assertTrue(activity.isFinishing)
    }

    @Test fun friendGetsAccessActivatesByTokenAndUsesItUp() {
        val owner = freshDevice()
        backend.linkDevice(owner, "dave")
        backend.markPaid(owner)
        val requestId = backend.requestFriend(owner, "fr-$owner", "Pixel")
        // The session's timers run on a headless MainActivity that has closed; the app is in front.
        val ownerActivity = start("com.soltanex.QUICK_DISCONNECT")
        assertTrue(settle(2_000) { ownerActivity.isFinishing })
        io { FriendPendingChecker(ownerActivity).run() }
        // startedForFront waits for the start request FriendPendingChecker caused and builds the
        // MainActivity it names. The setup dialog shows on that new instance.
        val front = Robolectric.buildActivity(MainActivity::class.java, startedForFront()).setup()
        val setup = dialog()!!
        assertTrue(setup.isShowing && shadowOf(setup).title.contains("Pixel"))
        // buttons walks the dialog's view tree. Choosing the 5 ГБ option sets the limit later read
        // back as 5f.
        buttons(setup.window!!.decorView).single { it.text == "5 ГБ" }.performClick()
        setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(settle(10_000) { toast() == "✅ Доступ открыт!" })
        assertEquals(5f, backend.deviceOf("fr-$owner")!!.limitGb)
        val token = backend.friendToken(requestId)!!

        // On the friend's device its link activates it.
        val friend = freshDevice()
        openLink(token)
        assertTrue(settle(10_000) { toast() == "Устройство подключено!" })
        assertTrue(settle(10_000) { VpnPrefs.isFriendDevice })
        assertEquals(backend.deviceOf(friend)!!.uuid, VpnPrefs.deviceUuid)

        // Its traffic used up, the owner is told once.
        backend.addUsage(friend, 5_000_000_000L)
        io { FriendTrafficLoader(ownerActivity).load() }
        // The loader's second start request goes to the existing front activity through newIntent,
        // not to a new instance.
        front.newIntent(startedForFront())
        val finished = dialog()!!
        assertTrue(finished.isShowing && finished !== setup)
        assertEquals("Устройство «Pixel» израсходовало 5.0 ГБ", shadowOf(finished).message)
        // After the confirm, a second load must raise no new dialog. The latest dialog staying the
        // dismissed one shows the owner is told once.
        finished.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        io { FriendTrafficLoader(ownerActivity).load() }
        settle(2_000)
        assertTrue(dialog() === finished)

        // A link the backend never issued, then one whose owner left the account.
        openLink("0000")
        assertTrue(settle(10_000) { toast() == "Недействительный код" })
        // Unlinking the owner makes the same token, valid a moment ago, stop working.
        backend.unlinkDevice(owner)
        openLink(token)
        assertTrue(settle(10_000) { toast() == "Ссылка больше не активна" })
    }

    /** Opens a friend link as the browser does: the activity the manifest names for it takes it. */
    /** The MainActivity the app starts in front for a dialog of a closed instance. */
    private fun startedForFront(): Intent {
        // Polls with peek, which leaves the intent queued, until the next started activity targets
        // MainActivity. It then pops that intent.
        assertTrue(settle(10_000) { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name })
        return shadowOf(app).nextStartedActivity
    }

    private fun openLink(token: String) {
        // resolveActivity checks that the manifest routes this browsable VIEW link to MainActivity
        // before the activity is built from it.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://sub.api-relay.example/sub2/$token")).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        Robolectric.buildActivity(MainActivity::class.java, link).setup()
    }

    /**
     * Depth-first list of every Button under v, v included. Leaves that are not buttons add
     * nothing.
     */
    private fun buttons(v: View): List<Button> =
        (if (v is Button) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { buttons(g.getChildAt(it)) } } ?: emptyList())

    @Test fun renameAndBlockAnotherDevice() {
        val me = freshDevice()
        backend.linkDevice(me, "erin")
        backend.linkDevice("tab-$me", "erin")
        ApiClient.appContext = app
        // Both devices are linked to the same account. single picks the one that is not this phone
        // and fails unless there is exactly one.
        val other = loadDevices(app)!!.single { !it.isCurrent }
        assertTrue(RenameDeviceJob(app, other, "Планшет").run())
        assertTrue(syncDevice(app, other.copy(blocked = true)))
        // The fresh load after both calls shows that the rename and the block both took hold on
        // the backend.
        assertEquals(listOf("Планшет" to true), loadDevices(app)!!.filter { !it.isCurrent }.map { it.name to it.blocked })
    }

    @Test fun sendLogsStoresThemOrKeepsTheBody() {
        val me = freshDevice()
        // More log than an upload may carry: the report is bounded, keeping its head and newest lines.
        repeat(150) { VpnLogger.logInfo("filler $it " + "x".repeat(1000)) }
        VpnLogger.logInfo("newest-$me")
        val activity = start("com.soltanex.NEON_SEND_LOGS")
        assertTrue(settle(30_000) { activity.statusText?.text?.contains("✅ Логи отправлены!") == true })
        val body = backend.logs.single { it.hwid == me }.body
        // The hwid header and the newest line must both survive, even though the filler alone is
        // far over the bound.
        assertTrue(body.toByteArray().size <= 98304 && body.contains("hwid=$me") && body.contains("newest-$me"))
        val dialog = activity.progressDialog!!
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        // On success the neutral button is gone. The failed run below leaves it enabled instead.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEUTRAL).visibility)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle(300)
        assertTrue(activity.isFinishing)

        // With failNext(1000) the backend fails what follows, so the upload gives up and the body
        // is stored under pending_log_body.
        backend.failNext(1000)
        val offline = start("com.soltanex.NEON_SEND_LOGS")
        assertTrue(settle(30_000) { offline.statusText?.text?.contains("❌ Не удалось. Сохранено.") == true })
        assertTrue(VpnPrefs.prefs.getString("pending_log_body", "")!!.contains("newest-$me"))
        assertTrue(offline.progressDialog!!.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled)

        // The next launch (a new process) sends the kept body once.
        nextLaunch()
        assertTrue(settle(20_000) { VpnPrefs.prefs.getString("pending_log_body", "") == "" })
        // Two bodies hold the newest line: the first upload and the resent one. The emptied
        // pending_log_body shows the body is not sent a third time.
        assertEquals(2, backend.logs.count { it.hwid == me && it.body.contains("newest-$me") })
    }

    private fun nextLaunch() {
        backend.failNext(0)
        // pendingResent is static and would stay set from the earlier start. Clearing it lets this
        // start act like a new process.
        MainActivity.pendingResent.set(false)
        start()
    }

    @Test fun supportTicketArrivesOrIsQueued() {
        val me = freshDevice()
        val activity = start("com.soltanex.NEON_SUPPORT_TICKET") {
            putExtra("ticket_message", "Не открывается сайт")
            putExtra("ticket_with_logs", false)
        }
        assertTrue(settle(20_000) { toast() == "Обращение отправлено!" })
        // The ticket body is JSON, and its device_info field carries the hwid line.
        val ticket = JSONObject(backend.tickets.first { it.hwid == me }.body)
        assertEquals("Не открывается сайт", ticket.getString("message"))
        assertTrue(ticket.getString("device_info").contains("hwid=$me"))
        assertTrue(settle(2_000) { activity.isFinishing })

        backend.failNext(1000)
        start("com.soltanex.NEON_SUPPORT_TICKET") { putExtra("ticket_message", "Второе") }
        assertTrue(settle(20_000) { toast() == "Ошибка отправки. Сохранено." })
        // The failed message is kept in prefs. nextLaunch's start sends it and then empties the
        // key.
        assertEquals("Второе", VpnPrefs.prefs.getString("pending_ticket_message", ""))

        nextLaunch()
        assertTrue(settle(20_000) { toast() == "Обращение отправлено!" })
        assertEquals("Второе", JSONObject(backend.tickets.last { it.hwid == me }.body).getString("message"))
        assertEquals("", VpnPrefs.prefs.getString("pending_ticket_message", ""))
    }

    @Test fun heartbeatOfANewSessionAndTrafficRefresh() {
        val me = freshDevice()
        backend.linkDevice(me, "frank")
        backend.markPaid(me, gb = 10f)
        // The plan is 10 GB and the stored totals are 2.0 GB down plus 0.5 GB up, so the remainder
        // expected after the refresh is 10 − 2.5 = 7.5 GB.
        VpnPrefs.prefs.edit().putLong("total_download", 2_000_000_000L).putLong("total_upload", 500_000_000L).apply()
        val activity = start()
        // What a connect's commit step calls for the new session.
        MainActivity.reportEvent(activity, "hysteria", "hy-1")
        assertTrue(settle(10_000) { backend.heartbeats.any { it.hwid == me } })
        val beat = JSONObject(backend.heartbeats.first { it.hwid == me }.body)
        // The heartbeat carries the mode and server uid passed in, plus the network type, which is
        // WiFi in this test setup.
        assertEquals(listOf("hysteria", "hy-1", "WiFi"), listOf(beat.getString("mode"), beat.getString("server_uid"), beat.getString("network_type")))
        io { TrafficRefresher(activity).refresh() }
        assertTrue(settle(10_000) { VpnPrefs.remainingGb == 7.5f })
    }

    @Test fun updateCheckFindsANewerVersionAndInstallOpensTheInstaller() {
        freshDevice()
        // 309 is one above the installed versionCode 308 named below, so the check finds an
        // update.
        backend.latestVersion = 309
        backend.changelog = "Быстрее"
        // A 3 MB byte pattern that must arrive byte for byte at apkPath.
        backend.apk = ByteArray(3_000_000) { it.toByte() }
        try {
            // Menu action 10 does not check by itself. It starts MainActivity with
            // NEON_CHECK_UPDATE, and the test then builds that activity.
            MenuAction(app, 10).invoke()
            val check = shadowOf(app).nextStartedActivity
            assertEquals("com.soltanex.NEON_CHECK_UPDATE", check.action)
            val checker = Robolectric.buildActivity(MainActivity::class.java, check).setup().get()
            assertTrue(settle(15_000) { readPendingUpdate(app) != null })
            val update = readPendingUpdate(app)!!
            assertEquals(listOf<Any>(309, "Быстрее", false), listOf(update.version, update.changelog, update.forced))
            assertArrayEquals(backend.apk, File(update.apkPath).readBytes())
            assertTrue(settle(5_000) { checker.isFinishing })
            // ProbeApiHost logs the version the endpoint names.
            ProbeApiHost(null, checker, checker.hwid).invoke(null, null)
            assertTrue(VpnLogger.snapshot().last().endsWith("probeApiHost: 309"))

            // Kind 4 with the stored update starts MainActivity again. That instance opens the
            // installer with a package-archive uri from the app's FileProvider.
            DeferredDispatcher(4, app, update)()
            Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
            val installer = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)
            assertEquals("app.soltanex.provider", installer.data!!.authority)

            // Once installed (the manifest's versionCode 308) the start drops it; the same version again is no update.
            VpnPrefs.prefs.edit().putInt("pending_update_version", 308).apply()
            // A stored version equal to the installed one is dropped by the precheck, so no
            // pending update is left.
            runBlocking { UpdatePrecheck(app)(this) }
            assertNull(readPendingUpdate(app))
            backend.latestVersion = 308
            val again = Robolectric.buildActivity(MainActivity::class.java, check).setup().get()
            assertTrue(settle(15_000) { again.isFinishing })
            assertNull(readPendingUpdate(app))
        } finally {
            // Restores the backend's update fields even when an assertion fails, so later tests
            // see no newer version.
            backend.latestVersion = 308
            backend.changelog = ""
            backend.apk = null
        }
    }

    @Test fun linkStatusKeepsAFreshActivationButDropsAStaleLink() {
        freshDevice()
        val activity = start()
        VpnPrefs.setLinked(true)
        VpnPrefs.setDeviceUuid("u-1")
        // With an activation stamped just now, linkStatusCheck keeps the link. With the stamp at
        // 0, the same check clears both isLinked and the stored uuid.
        activity.lastFriendActivationAt = System.currentTimeMillis()
        io { linkStatusCheck(activity) }
        settle(3_000)
        assertTrue(VpnPrefs.isLinked)
        activity.lastFriendActivationAt = 0L
        io { linkStatusCheck(activity) }
        assertTrue(settle(10_000) { !VpnPrefs.isLinked && VpnPrefs.deviceUuid == "" })
    }
}
