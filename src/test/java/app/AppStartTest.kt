package app

import android.Manifest
import android.app.Application
import android.os.Build
import app.vpn.VpnPrefs
import app.vpn.ui.BindStateHolder
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.soltanex.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import testutil.AppHarness
import testutil.NeonHarness
import testutil.NeonHarness.click
import testutil.NeonHarness.texts
import testutil.NeonHarness.waitFor

/** App start (paywall, main layer, bind-pending sync) and the bind sheet, waiting card and bunker sheet. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun unpaidDeviceSeesThePaywall() {
        NeonHarness.freshDevice()
        val activity = NeonHarness.launch().get()
        assertTrue(waitFor(activity, "Месяц"))
        // The app's own link check asks the backend again: still unpaid.
        click(activity, "Проверить подписку")
        AppHarness.settle(1500)
        assertTrue("Нужна подписка" in texts(activity))
        assertFalse("Профиль" in texts(activity))
    }

    @Test
    fun firstLaunchGreetsThenItsPagesEndAtThePaywall() {
        NeonHarness.freshDevice()
        VpnPrefs.prefs.edit().remove("is_first_launch").apply()
        val activity = NeonHarness.launch().get()
        // A first start asks for notifications (Android 13 on), for the alerts and the status notification.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(waitFor(activity, "Добро пожаловать"))
        // The greeting moves on by itself.
        assertTrue(waitFor(activity, "Одна кнопка"))
        click(activity, "Далее →")
        click(activity, "Далее →")
        click(activity, "Понятно, начать")
        assertTrue(waitFor(activity, "Нужна подписка"))
        assertFalse(VpnPrefs.prefs.getBoolean("is_first_launch", true))
    }

    @Test
    fun paidDeviceSeesMainLayerSwitchesTabsAndBackClosesAMode() {
        val (activity, _) = NeonHarness.paidActivity()
        click(activity, "Серверы")
        assertTrue(waitFor(activity, "Автовыбор"))
        click(activity, "Профиль")
        // The profile follows the account keys as they change (SettingsActions 0).
        VpnPrefs.setLinkedUsername("renamed")
        assertTrue(waitFor(activity, "renamed", 2000))
        click(activity, "Настройки")
        assertTrue(waitFor(activity, "Основные"))
        activity.onBackPressedDispatcher.onBackPressed()
        AppHarness.settle(300)
        assertFalse(texts(activity).toString(), "Основные" in texts(activity))
        assertTrue(texts(activity).toString(), "О программе" in texts(activity))
    }

    @Test
    fun bindPendingSyncFinishesABindMadeInTelegram() {
        val hwid = NeonHarness.freshDevice()
        val controller = NeonHarness.launch()
        val activity = controller.get()
        click(activity, "Через Telegram")
        assertEquals(18, NeonHarness.started(activity).single { it.action == "com.soltanex.NEON_BIND" }.getIntExtra("neon_bind_action", 0))
        assertTrue(waitFor(activity, "Способ: Telegram"))
        // The bot links the account while the user is in Telegram; coming back starts the sync.
        NeonHarness.backend.linkDevice(hwid, "bot-user")
        NeonHarness.backend.markPaid(hwid)
        controller.pause().stop().restart().resume()
        assertTrue(AppHarness.settle(10_000) { !BindStateHolder.isPending() })
        assertTrue(VpnPrefs.isLinked)
        assertFalse(VpnPrefs.prefs.getBoolean("bind_pending", true))
        assertTrue(waitFor(activity, "Профиль"))
        // The check that saw the link first reported this phone's model.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, NeonHarness.backend.deviceOf(hwid)!!.model)
    }

    @Test
    fun linkedPhoneBindsAnotherDeviceByQrCode() {
        val (activity, hwid) = NeonHarness.paidActivity()
        click(activity, "Профиль")
        click(activity, "Привязать устройство")
        click(activity, "По QR-коду")
        val bind = NeonHarness.started(activity).single { it.action == "com.soltanex.NEON_BIND" }
        // The user lets the camera be used; the scanner reads the code the other device shows.
        shadowOf(AppHarness.context as Application).grantPermissions(Manifest.permission.CAMERA)
        Robolectric.buildActivity(MainActivity::class.java, bind).setup()
        val scanner = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as DecoratedBarcodeView
        val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(scanner.barcodeView) as BarcodeCallback
        callback.barcodeResult(BarcodeResult(Result(NeonHarness.backend.issueBindCode("tv-$hwid"), null, null, BarcodeFormat.QR_CODE), null))
        assertTrue(AppHarness.settle(10_000) { NeonHarness.backend.userOf("tv-$hwid")?.name == "tester" })
    }

    @Test
    fun waitingCardConfirmsAVkBindThenBunkerSheetPicksItsPlatform() {
        val hwid = NeonHarness.freshDevice()
        val activity = NeonHarness.launch().get()
        click(activity, "Через VK")
        assertEquals(20, NeonHarness.started(activity).single { it.action == "com.soltanex.NEON_BIND" }.getIntExtra("neon_bind_action", 0))
        assertTrue(waitFor(activity, "Способ: VK"))
        NeonHarness.backend.linkDevice(hwid, "vk-user")
        NeonHarness.backend.markPaid(hwid)
        click(activity, "Я подтвердил — проверить")
        assertTrue(waitFor(activity, "Профиль"))
        assertFalse(BindStateHolder.isPending())

        click(activity, "Серверы")
        click(activity, "🛡 Бункерный режим")
        // The bunker sheet hides the header and the bottom bar with it.
        assertFalse("Профиль" in texts(activity))
        VpnPrefs.prefs.edit().putString("bunker_platform", "").apply()
        click(activity, "VK Звонки")
        assertEquals("vk", VpnPrefs.bunkerPlatform)
        click(activity, "Подключить")
        // The main layer's update check asks MainActivity too; the sheet's selection is the other.
        val apply = NeonHarness.started(activity).single { it.action == "com.soltanex.NEON_APPLY_SELECTION" }
        assertEquals("bunker", apply.getStringExtra("neon_selection_uid"))
        assertTrue(waitFor(activity, "Профиль"))
    }
}
