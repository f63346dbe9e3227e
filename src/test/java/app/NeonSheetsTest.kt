/*
 * Drives the app's main screen under Robolectric through NeonHarness. Each test opens an activity,
 * mostly for a linked and paid device, and taps labelled nodes. It then asserts on visible texts,
 * on VpnPrefs, on intents the screen starts and on what NeonHarness.backend records. Sheets whose
 * work lies outside the UI hand it to MainActivity through custom actions, and those tests build
 * MainActivity with that intent to check the other half. Tests that change the backend's messages,
 * banner or config undo it in finally, because one backend object serves every test.
 */
package app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.vpn.SuccessResult
import app.vpn.TunnelConfigs
import app.vpn.TunnelProfiles
import app.vpn.VpnLogger
import app.vpn.VpnPrefs
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.platform.isDebugInspectorInfoEnabled
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.sp
import com.soltanex.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testutil.AppHarness
import testutil.NeonHarness
import testutil.NeonHarness.click
import testutil.NeonHarness.started
import testutil.NeonHarness.texts
import testutil.NeonHarness.waitFor

/** The sheets of the main layer, each opened from the navigation, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class NeonSheetsTest {
    /**
     * A getter, so each use reads whatever NeonHarness.backend holds at that moment.
     */
    private val backend get() = NeonHarness.backend

    @Test
    fun inboxPopupAndSheetReadAndAcknowledgeMessages() {
        val popupId = backend.addMessage("Внимание", "Плановые работы", buttons = "ok_dismiss")
        // Shown only in the list, with no popup, so it can be reached only through the inbox
        // sheet.
        val listId = backend.addMessage("Новости", "Вышла новая версия", display = "list", showPopup = false)
        // Snoozed for no days: its time has come by the next launch.
        val snoozedId = backend.addMessage("Опрос", "Оцените скорость", buttons = "ok_snooze", snoozeDays = 0)
        try {
            // paidActivity returns the launched activity and the device's hwid, which the test
            // uses to read message states from the backend.
            val (activity, hwid) = NeonHarness.paidActivity()
            // The startup job fetched the inbox; its popups lie over the main layer, the newest first.
            assertTrue(waitFor(activity, "Оцените скорость"))
            // Snoozing the top popup uncovers the one below it, which is then dismissed.
            click(activity, "Напомнить позже")
            assertTrue(waitFor(activity, "Плановые работы"))
            click(activity, "Больше не показывать")
            // Acks are sent in the background, so the test polls the backend for up to 8 s until
            // both states arrive.
            assertTrue(AppHarness.settle(8000) { backend.messageState(hwid, popupId) == "dismissed" && backend.messageState(hwid, snoozedId) == "snoozed" })
            // The inbox sheet is reached through "Профиль" and then "Сообщения". The list
            // message's row label ends in " •", and it is awaited before it is tapped.
            click(activity, "Профиль")
            click(activity, "Сообщения")
            assertTrue(waitFor(activity, "Новости •"))
            click(activity, "Новости •")
            assertTrue("Вышла новая версия" in texts(activity))
            // Opening the message in the sheet is enough to mark it read on the backend.
            assertTrue(AppHarness.settle(8000) { backend.messageState(hwid, listId) == "read" })

            // The next launch brings the snoozed popup back; once it is read none follows: the dismissed one stays away.
            NeonHarness.newProcess()
            // The new activity fetches the inbox again, so any popups now come from the states the
            // backend holds.
            val next = NeonHarness.launch().get()
            assertTrue(waitFor(next, "Оцените скорость"))
            // The snoozed popup is answered with OK, and the dismissed one must stay absent for
            // the full 2 s.
            click(next, "OK")
            assertFalse(waitFor(next, "Плановые работы", 2000))
        } finally {
            // Clears the messages so other tests launch with an empty inbox.
            backend.messages.clear()
        }
    }

    @Test
    fun homeShowsBannerInItsLookAndNotificationsOfTheConfig() {
        // The banner text and one notification pair are what the config returns for this test.
        backend.marqueeText = "Скидка 20% до пятницы"
        backend.notifications += "Техработы" to "Ночью возможны перерывы"
        // Lets the background modifier tell its colour.
        isDebugInspectorInfoEnabled = true
        try {
            // Two settings of the backend, two looks of the banner.
            for ((size, text, bg) in listOf(Triple(12, "#FFEE00", "#102030"), Triple(20, "#112233", "#F0E0D0"))) {
                // Each pass sets the look on the backend before it launches a new paid activity,
                // which then shows that look.
                backend.marqueeFontSize = size
                backend.marqueeTextColor = text
                backend.marqueeBgColor = bg
                val (activity, _) = NeonHarness.paidActivity()
                assertTrue(waitFor(activity, "Скидка 20% до пятницы"))
                val banner = NeonHarness.node(activity, "Скидка 20% до пятницы")
                // The backend's size maps one to one onto sp, and the hex colour parsed by
                // android.graphics.Color must equal the text colour.
                assertEquals(size.sp, NeonHarness.textStyle(banner).fontSize)
                assertEquals(Color(android.graphics.Color.parseColor(text)), NeonHarness.textStyle(banner).color)
                // The background colour is taken from the banner's modifier chain. The test finds
                // the single inspectable modifier named background and reads its valueOverride,
                // which needs the inspector flag set above.
                val background = banner.layoutInfo.getModifierInfo().map { it.modifier }.filterIsInstance<InspectableValue>()
                    .single { it.nameFallback == "background" }
                assertEquals(Color(android.graphics.Color.parseColor(bg)), background.valueOverride)
                assertTrue(texts(activity).containsAll(listOf("Техработы", "Ночью возможны перерывы")))
                // The connect button's label is light on the violet button.
                assertTrue(NeonHarness.textStyle(NeonHarness.node(activity, "Подключить")).color.luminance() > 0.5f)
            }
        } finally {
            // Turns the inspector flag back off and resets the banner to 14 sp white on #333333,
            // with no text and no notifications.
            isDebugInspectorInfoEnabled = false
            backend.marqueeText = null
            backend.marqueeFontSize = 14
            backend.marqueeTextColor = "#FFFFFF"
            backend.marqueeBgColor = "#333333"
            backend.notifications.clear()
        }
    }

    @Test
    fun tariffsListPayingStaysUnpaidAndMarketShowsReferralAndInvite() {
        // A fresh device is unpaid, so the launched activity shows the plans.
        val hwid = NeonHarness.freshDevice()
        val activity = NeonHarness.launch().get()
        assertTrue(waitFor(activity, "Месяц"))
        // After "Год" is picked, the order button carries the price 1490₽. Tapping it opens a
        // link, which the test finds as an ACTION_VIEW intent whose data contains /pay/.
        click(activity, "Год")
        click(activity, "Оформить за 1490₽")
        assertTrue(AppHarness.settle(8000) { started(activity).any { it.action == Intent.ACTION_VIEW && "/pay/" in it.dataString!! } })
        // Checking with nothing paid keeps the paywall text on screen, and the backend's paidUntil
        // stays 0.
        click(activity, "Проверить подписку")
        AppHarness.settle(1500)
        assertTrue("Нужна подписка" in texts(activity))
        assertEquals(0L, backend.deviceOf(hwid)!!.paidUntil)

        // Linking, marking the device paid and giving the user 3 bonus GB and 10% cashback make
        // the next check pass the paywall.
        backend.linkDevice(hwid, "buyer")
        backend.markPaid(hwid)
        backend.userOf(hwid)!!.apply { bonusGb = 3; cashbackPercent = 10f }
        click(activity, "Проверить подписку")
        assertTrue(waitFor(activity, "Маркет"))
        click(activity, "Маркет")
        assertTrue(waitFor(activity, "Приглашено: 0, успешно: 0"))
        // The first 10 characters of the stored expiry, its date part, appear in the cashback
        // line. The 3 bonus GB are shown as +3.0 ГБ.
        val until = VpnPrefs.expiresAt.take(10)
        assertTrue(texts(activity).containsAll(listOf("Кэшбэк 10%", "до $until · начисляется за трафик", "+3.0 ГБ")))
        // The invite goes through a chooser whose wrapped intent carries text containing a /r/
        // link.
        click(activity, "Поделиться приглашением")
        assertTrue(AppHarness.settle(8000) {
            started(activity).any { it.action == Intent.ACTION_CHOOSER && "/r/" in it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!! }
        })
    }

    @Test
    fun settingsSheetStoresChoicesResetsStatisticsAndAsksToUnlink() {
        val (activity, _) = NeonHarness.paidActivity()
        // 5 MiB of download is written before the sheet opens, so the sheet shows it formatted as
        // 5.0 МБ.
        VpnPrefs.prefs.edit().putLong("total_download", 5L * 1024 * 1024).apply()
        click(activity, "Профиль")
        click(activity, "Настройки")
        assertTrue(texts(activity).any { it.startsWith("Скачано: 5.0 МБ") })
        // The first switch is the notifications one.
        NeonHarness.clickFirst(activity, SemanticsProperties.ToggleableState)
        // The default true makes this check fail if the toggle wrote nothing.
        assertFalse(VpnPrefs.prefs.getBoolean("show_notifications", true))
        // Tapping this option stores the split tunnel mode as blacklist.
        click(activity, "Только выбранные")
        assertEquals("blacklist", VpnPrefs.splitTunnelMode)
        // Confirming the picker with no app chosen stores an empty set. A missing key would return
        // the null default and fail.
        click(activity, "Выбрать приложения")
        click(activity, "Готово")
        assertEquals(emptySet<String>(), VpnPrefs.prefs.getStringSet("split_tunnel_apps", null))
        // One reset zeroes both totals.
        click(activity, "Сбросить статистику")
        assertTrue("Скачано: 0 Б · Загружено: 0 Б" in texts(activity))
        // The battery row starts the system request to ignore battery optimizations.
        click(activity, "Не давать засыпать (батарея)")
        assertTrue(started(activity).any { it.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS })
        // Unlinking asks for confirmation first, and only the second tap starts NEON_UNLINK for
        // MainActivity.
        click(activity, "Отвязать устройство")
        click(activity, "Отвязать")
        assertTrue(started(activity).any { it.action == "com.soltanex.NEON_UNLINK" })
    }

    @Test
    fun aboutSheetStoresTuningWritesMarkersAndAsksMainActivity() {
        val (activity, _) = NeonHarness.paidActivity()
        // With reno stored, the congestion button offers the switch to BBR conservative.
        VpnPrefs.prefs.edit().putString("hysteria_congestion_mode", "reno").apply()
        click(activity, "Профиль")
        click(activity, "О программе")
        // With no profile stored, the base one is selected.
        val base = TunnelProfiles.PROFILES.first()
        // The selection sits on a sibling of the text node, so the check looks through the
        // parent's children for Selected true.
        assertTrue(NeonHarness.node(activity, "${base.title} — ${base.values}").parent!!.children.any { it.config.getOrNull(SemanticsProperties.Selected) == true })
        click(activity, "CC: Reno → BBR conservative")
        assertEquals("bbr-conservative", VpnPrefs.hysteriaCongestionMode)
        val hev = TunnelProfiles.PROFILES[1]
        // Picking the second profile stores its id. The reset button stores the first profile's id
        // explicitly, not an empty value.
        click(activity, "${hev.title} — ${hev.values}")
        assertEquals(hev.id, VpnPrefs.prefs.getString("hev_diagnostic_profile", ""))
        click(activity, "HEV: вернуть базу")
        assertEquals(TunnelProfiles.PROFILES.first().id, VpnPrefs.prefs.getString("hev_diagnostic_profile", ""))
        // The chips store an interval of 10 ms and a concurrency of 25. The reset button brings
        // the interval back to 5, as its label names.
        click(activity, "10 ms")
        click(activity, "25")
        assertEquals(10, VpnPrefs.prefs.getInt("submarine_post_interval_ms", 0))
        assertEquals(25, VpnPrefs.prefs.getInt("submarine_xudp_concurrency", 0))
        click(activity, "Submarine: вернуть 5/16")
        assertEquals(5, VpnPrefs.prefs.getInt("submarine_post_interval_ms", 0))
        // The call marker is written straight to VpnLogger and is its newest line.
        click(activity, "Метка звонка: старт")
        assertTrue(VpnLogger.snapshot().last().contains("[VPNR_CALL_MARKER] action=START"))
        click(activity, "Отправить HEV-диагностику")
        click(activity, "Сообщество")
        click(activity, "Проверить обновления")
        // The last three intents come in tap order: the HEV log send, a view intent for the
        // community and a forced update check carrying check_force true.
        val intents = started(activity).takeLast(3)
        assertEquals(listOf("com.soltanex.NEON_SEND_LOGS", Intent.ACTION_VIEW, "com.soltanex.NEON_CHECK_UPDATE"), intents.map { it.action })
        assertTrue(intents.last().getBooleanExtra("check_force", false))
    }

    @Test
    fun aboutLayerSharesTheApkThroughMainActivity() {
        val (activity, _) = NeonHarness.paidActivity()
        click(activity, "Профиль")
        click(activity, "О программе")
        // Again and again: each share copies the installed APK over the last copy.
        repeat(2) {
            // Each tap starts NEON_SHARE_APK, and MainActivity built with that intent starts the
            // chooser.
            click(activity, "Отправить VPNR")
            val share = started(activity).single { it.action == "com.soltanex.NEON_SHARE_APK" }
            val main = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
            // The chooser sends the APK with the package-archive MIME type through a content URI
            // of app.soltanex.provider.
            val chooser = started(activity).last()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals("Отправить VPNR", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals("application/vnd.android.package-archive", send.type)
            assertEquals("app.soltanex.provider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
            // MainActivity finishes itself after it hands over the share.
            assertTrue(AppHarness.settle(2000) { main.isFinishing })
        }
    }

    @Test
    fun serverPickerAppliesAPickedServerThroughMainActivity() {
        val (activity, hwid) = NeonHarness.paidActivity()
        // The config job fetched a config of one server (as the connect tests, "" carries its key).
        backend.configJson = """{"app_servers":[{"uid":"nl-1","name":"Амстердам","country":"NL","host":"127.0.0.1","transport":"hysteria2","":"k"}]}"""
        // Clearing the singleton makes getInstance build a repository that fetches the config just
        // set on the backend.
        TunnelConfigs.instance = null
        try {
            assertTrue(TunnelConfigs.getInstance(activity, hwid).fetchConfig() is SuccessResult)
            click(activity, "Серверы")
            assertTrue(waitFor(activity, "Амстердам"))
            click(activity, "Амстердам")
        } finally {
            backend.configJson = null
            TunnelConfigs.instance = null
        }
        // Picking a server starts NEON_APPLY_SELECTION with its uid and turns automatic server
        // choice off.
        val apply = started(activity).single { it.action == "com.soltanex.NEON_APPLY_SELECTION" }
        assertEquals("nl-1", apply.getStringExtra("neon_selection_uid"))
        assertFalse(VpnPrefs.isAutoSelectServer)
        // Creating MainActivity with that intent raises selectionGeneration by exactly one and
        // stores the uid as the selected server.
        val generation = MainActivity.selectionGeneration
        val main = Robolectric.buildActivity(MainActivity::class.java, apply).create()
        assertEquals(generation + 1, MainActivity.selectionGeneration)
        assertEquals("nl-1", VpnPrefs.selectedServerUid)
        // The connect it then posts belongs to the connect jobs' tests.
        main.get().handler.removeCallbacksAndMessages(null)
        main.destroy()
    }

    @Test
    fun supportTicketReachesTheBackendThroughMainActivity() {
        val (activity, hwid) = NeonHarness.paidActivity()
        click(activity, "Профиль")
        click(activity, "Поддержка")
        // A question row opens its answer.
        assertFalse(texts(activity).any { it.startsWith("Остаток видно") })
        click(activity, "Закончился трафик")
        assertTrue(waitFor(activity, "Остаток видно на главной", 1000))
        // The question is typed into the ticket field and sent.
        NeonHarness.type(activity, "Не подключается через мобильную сеть")
        click(activity, "Отправить")
        // The sheet only starts NEON_SUPPORT_TICKET. MainActivity built with that intent posts it,
        // and the backend records it for this hwid within 15 s.
        val ticket = started(activity).single { it.action == "com.soltanex.NEON_SUPPORT_TICKET" }
        Robolectric.buildActivity(MainActivity::class.java, ticket).setup()
        assertTrue(AppHarness.settle(15_000) {
            backend.tickets.any { it.hwid == hwid && "Не подключается через мобильную сеть" in it.body }
        })
    }

    @Test
    fun devicesSheetRenamesThisDevice() {
        val (activity, hwid) = NeonHarness.paidActivity()
        click(activity, "Профиль")
        click(activity, "Устройства")
        // The row marked as this device is awaited before its name is edited.
        assertTrue(waitFor(activity, "· это устройство"))
        click(activity, "Имя")
        NeonHarness.type(activity, "Мой телефон")
        // A name over 53 characters is not taken.
        NeonHarness.type(activity, "x".repeat(54))
        // After the too-long entry the field still holds the earlier name, and saving stores that
        // name on the backend.
        click(activity, "Сохранить")
        assertTrue(waitFor(activity, "Мой телефон · это устройство"))
        assertEquals("Мой телефон", backend.deviceOf(hwid)!!.name)
        // Tapping the counters loads them again.
        backend.addUsage(hwid, 1_000_000_000L)
        // Tapping the first text ending in " ГБ" reloads the counters.
        click(activity, texts(activity).first { it.endsWith(" ГБ") })
        // 1_000_000_000 bytes show as 1.00, so this counter divides by 10^9. Dividing by 2^30
        // would give 0.93.
        assertTrue(waitFor(activity, "1.00 из"))
    }

    @Test
    fun laterDropsThePendingUpdateForGood() {
        // A real temporary file backs the APK path, and version 999 is stored after launch, which
        // brings the update dialog up.
        val apk = java.io.File.createTempFile("update", ".apk")
        val (activity, _) = NeonHarness.paidActivity()
        VpnPrefs.prefs.edit().putInt("pending_update_version", 999).putString("pending_update_apk_path", apk.path).apply()
        assertTrue(waitFor(activity, "Доступно обновление 999"))
        click(activity, "Позже")
        // The loop reads the prefs again every 2 s; the dialog stays gone.
        AppHarness.settle(5000)
        assertFalse(texts(activity).any { it.startsWith("Доступно обновление") })
        // Later sets the stored version to 0, which is why the loop's next reads never show the
        // dialog again.
        assertEquals(0, VpnPrefs.prefs.getInt("pending_update_version", 0))
    }
}
