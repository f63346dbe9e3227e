/*
 * Draws the Neon interface in Compose: the onboarding, the paywall, the subscription screen, the
 * profile layers over the main layer, the bottom bar, and the four tabs under a header. Screens
 * coordinate through the singleton mode objects (ProfileBackupMode, ProfileEditorMode,
 * MoreToolsMode, StoredConfigMode, HomeNavigationBrowserMode) and NavigationCoordinator. A menu
 * row flips a flag, and the layer or graph that reads it recomposes. Tunnel actions such as
 * connecting, disconnecting, applying a selection or sharing the APK are not run here; they go to
 * MainActivity as intent actions through neonAction. Backend calls go through ApiClient on
 * Dispatchers.IO inside a composition-bound scope, and their results come back through
 * MutableState or the prefs that SubscriptionState observes.
 */
package com.soltanex.neon

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.vpn.TunnelConfigs
import app.vpn.VpnPrefs
import app.soltanex.callbacks.DeferredDispatcher
import app.vpn.ui.ActionRunner
import app.vpn.ui.ApiClient
import app.vpn.ui.AppColors
import app.vpn.ui.AppViewModel
import app.vpn.ui.BannerStateLoader
import app.vpn.ui.BindStateHolder
import app.vpn.ui.CanvasDrawAction
import app.vpn.ui.ClickAction
import app.vpn.ui.BindWaitOrBunkerContent
import app.vpn.ui.AppUpdate
import app.vpn.ui.DelayedDismisser
import app.vpn.ui.DevicesSheet
import app.vpn.ui.DiagnosticsScreen
import app.vpn.ui.ExpandableCardContent
import app.vpn.ui.InboxPopup
import app.vpn.ui.InboxSheet
import app.vpn.ui.KeepAliveTask
import app.vpn.ui.MarqueeConfig
import app.vpn.ui.MenuAction
import app.vpn.ui.OnboardingNextButton
import app.vpn.ui.PayButton
import app.vpn.ui.TariffLoadJob
import app.vpn.ui.ProgressRingPainter
import app.vpn.ui.ReferralStats
import app.vpn.ui.ReferralStatsLoader
import app.vpn.ui.ResetAction
import app.vpn.ui.SelectionApplier
import app.vpn.ui.ServerItem
import app.vpn.ui.ServerNotification
import app.vpn.ui.ServerPickerSheet
import app.vpn.ui.ServerRow
import app.vpn.ui.SettingsActions
import app.vpn.ui.SetupSheetContent
import app.vpn.ui.StatRow
import app.vpn.ui.TrafficBannerCard
import app.vpn.ui.Tariff
import app.vpn.ui.TariffCard
import app.vpn.ui.UpdateCheckLoop
import app.vpn.ui.formatBytesShort
import app.vpn.ui.prefsSnapshot
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Starts MainActivity with an action; it runs headless and closes. */
private fun Context.neonAction(action: String, extras: Intent.() -> Unit = {}) {
    // The extras block runs last on the same Intent, so callers only add their own keys;
    // FLAG_ACTIVITY_NO_ANIMATION keeps the headless activity's start from showing a transition.
    startActivity(Intent(this, MainActivity::class.java).setAction(action).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).apply(extras))
}

/** Applies a selection (uid, auto) and connects after it. */
private fun Context.applySelection(uid: String, auto: Boolean) = neonAction("com.soltanex.NEON_APPLY_SELECTION") {
    // ServersTab sends an empty uid with auto = true for auto-select, and BunkerSheet sends
    // "bunker" with auto = false; both set connect_after.
    putExtra("neon_selection_uid", uid)
    putExtra("neon_selection_auto", auto)
    putExtra("neon_connect_after", true)
}

/**
 * clickable comes before padding in the modifier chain, so the 14 dp vertical padding is part of
 * the touch area and the row reacts across its full width.
 */
@Composable
private fun MenuRow(title: String, onClick: () -> Unit) {
    Text(
        title,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp),
        style = MaterialTheme.typography.titleMedium,
    )
}

/** Top row of a layer: back, and a way to the tariffs. */
@Composable
private fun LayerBar(onBack: () -> Unit, onTariffs: (() -> Unit)?) {
    // The weighted Spacer pushes the tariffs button to the right edge; SubscriptionBrowserScreen
    // and BunkerSheet pass null and get a back button alone.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("← Назад") }
        Spacer(Modifier.weight(1f))
        if (onTariffs != null) TextButton(onClick = onTariffs) { Text("Тарифы") }
    }
}

/**
 * Tariffs from the backend with the pay button. Paying asks the backend for a payment and opens
 * its page; the subscription changes only when the backend reports it.
 */
@Composable
private fun TariffList() {
    // Both PaywallScreen and MarketTab embed this list, and each keeps its own remembered tariffs,
    // selection and request state.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tariffs = remember { mutableStateOf<List<Tariff>?>(null) }
    // busy starts true, so the loading text shows on the first frame, before the LaunchedEffect
    // has run.
    val busy = remember { mutableStateOf(true) }
    var selected by remember { mutableStateOf<Tariff?>(null) }
    var creating by remember { mutableStateOf(false) }
    // Keyed on Unit, the load runs once each time the list enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { TariffLoadJob(tariffs, busy)() }
    val list = tariffs.value
    when {
        busy.value -> Text("Загружаем тарифы…", color = AppColors.textSecondary)
        // A null list and an empty list look the same to the user.
        list.isNullOrEmpty() -> Text("Тарифы недоступны, попробуйте позже.", color = AppColors.textSecondary)
        else -> {
            // Until the user taps a card, the first tariff counts as chosen and is highlighted;
            // selected keeps the Tariff object itself and is compared with ==.
            val chosen = selected ?: list.first()
            list.forEach { t ->
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        .background(if (t == chosen) AppColors.surface else AppColors.surface.copy(alpha = 0.4f), RoundedCornerShape(14.dp))
                        .clickable { selected = t }.padding(12.dp),
                ) {
                    // With an empty badge the days stand in, e.g. days = 30 gives the badge "30д".
                    TariffCard(AppColors.accent, t.badge.ifEmpty { "${t.days}д" }, "${t.days} дн · ${t.gb} ГБ", t.name, t.price)
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.fillMaxWidth().height(52.dp).clickable(enabled = !creating) {
                    creating = true
                    scope.launch {
                        // A null response, a missing payment_url and an empty one all end as "",
                        // which leads to the toast below.
                        val url = withContext(Dispatchers.IO) {
                            ApiClient.postJson(
                                "/api/apk/payment/create",
                                JSONObject().put("device", TunnelConfigs.deviceIdHash(context)).put("sku", chosen.sku),
                            )?.optString("payment_url", "").orEmpty()
                        }
                        // creating is reset before the branch, so the button becomes usable again
                        // whether or not a URL came back.
                        creating = false
                        // runCatching swallows a failure to start the viewer for the payment URL,
                        // so no message is shown then.
                        if (url.isEmpty()) Toast.makeText(context, "Не удалось создать платёж", Toast.LENGTH_SHORT).show()
                        else runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                    }
                },
            ) { PayButton(creating, chosen) }
        }
    }
}

/** The support sheet's questions and answers. */
private val faq = listOf(
    "Не подключается" to "Включите автовыбор на вкладке «Серверы» и подключитесь снова. Не помогло — напишите нам с логами.",
    "Закончился трафик" to "Остаток видно на главной; продлить подписку можно на вкладке «Маркет».",
    "Второе устройство" to "В профиле откройте «Привязать устройство» и выберите удобный способ.",
)

/** The rings of the onboarding and the home tab. */
private val ringBrush = Brush.sweepGradient(listOf(AppColors.accent, AppColors.Secondary, AppColors.accent))

/**
 * The page order here is the order shown, and the list size sets the ring's steps in
 * OnboardingScreen.
 */
private val onboardingPages = listOf(
    "Одна кнопка" to "«Подключить» на главной сама выбирает лучший сервер.",
    "Серверы" to "На вкладке «Серверы» можно выбрать сервер или бункерный режим.",
    "Поддержка" to "Вопросы и логи отправляются из профиля, раздел «Поддержка».",
)

/**
 * The first launch: a greeting that moves on by itself, then the pages. The last page's button
 * ends it for good (ResetAction 13 clears is_first_launch and [active]).
 */
@Composable
fun OnboardingScreen(active: MutableState<Any?>) {
    // greeting is saveable and survives recreation; shown is only remembered and starts false
    // again after recreation.
    val greeting = rememberSaveable { mutableStateOf(true) }
    val shown = remember { mutableStateOf(false) }
    // Keyed on Unit, the dismisser is built once, with whether the greeting is already over, the
    // callback that ends it, and the shown flag it controls.
    LaunchedEffect(Unit) { DelayedDismisser(!greeting.value, { greeting.value = false }, shown).run() }
    var page by rememberSaveable { mutableIntStateOf(0) }
    // Remembered once, so each tap of the last page's button reuses the same ResetAction bound to
    // [active].
    val finish = remember { ResetAction(13, active) }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // During the greeting the ring is full; after it, with three pages it shows (0+1)/3,
        // (1+1)/3 and 3/3, so the last page fills it again.
        Canvas(Modifier.size(120.dp)) { ProgressRingPainter(if (greeting.value) 1f else (page + 1f) / onboardingPages.size, ringBrush)(this) }
        Spacer(Modifier.height(24.dp))
        if (greeting.value) {
            if (shown.value) Text("Добро пожаловать", style = MaterialTheme.typography.headlineSmall)
            // Returning from the Column lambda skips the page text and button, so only the ring
            // and, once shown is true, the welcome title appear.
            return@Column
        }
        Text(onboardingPages[page].first, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(onboardingPages[page].second, color = AppColors.textSecondary)
        Spacer(Modifier.height(24.dp))
        val last = page == onboardingPages.lastIndex
        // page only grows while it is not the last index, so onboardingPages[page] never goes out
        // of range.
        Button(onClick = { if (last) finish() else page++ }, modifier = Modifier.fillMaxWidth()) { OnboardingNextButton(last)(this, Modifier) }
    }
}

/** Shown until [SubscriptionState.paywallPassed]: tariffs, paying, and binding an existing account. */
@Composable
fun PaywallScreen(onPassed: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp)) {
        Text("Нужна подписка", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(6.dp))
        Text("Выберите тариф или привяжите устройство к аккаунту с подпиской.", color = AppColors.textSecondary)
        Spacer(Modifier.height(16.dp))
        TariffList()
        Spacer(Modifier.height(24.dp))
        // BindWaitingCard draws nothing unless a bind is pending, so this slot is usually empty.
        BindWaitingCard()
        // A remembered no-op keeps the same connect callback across recompositions; on the
        // paywall, connecting from the setup content triggers nothing here.
        val onConnect = remember { {} }
        SetupSheetContent(0, context, onConnect).invoke(this, Modifier)
        OutlinedButton(
            onClick = {
                scope.launch {
                    // The refreshLink result is ignored here; whatever it changed is read back
                    // through SubscriptionState below.
                    withContext(Dispatchers.IO) { ApiClient.refreshLink(TunnelConfigs.deviceIdHash(context)) }
                    // changed() bumps the version, so readers recompose even when the check
                    // changed nothing in prefs.
                    SubscriptionState.changed()
                    // onPassed runs only if the re-read state now passes; otherwise the paywall
                    // stays as it is.
                    if (SubscriptionState.paywallPassed) onPassed()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Проверить подписку") }
    }
}

/** The subscription as the backend reported it, with the way to the tariffs. */
@Composable
fun SubscriptionBrowserScreen(onBack: () -> Unit, onPickTariffs: () -> Unit, initialBrowseDemo: String?) {
    Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp)) {
        LayerBar(onBack, null)
        Text("Подписка", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(10.dp))
        // These values are read directly during composition and are not observed by this screen.
        Text(if (MainActivity.isSubscriptionActive()) "Подписка активна" else "Подписка не активна")
        // String.format uses the default locale, so 3.5 GB shows as "3.50" or "3,50" depending on
        // the device.
        Text("Осталось: " + String.format("%.2f", VpnPrefs.remainingGb) + " ГБ", color = AppColors.textSecondary)
        if (VpnPrefs.expiresAt.isNotEmpty()) Text("До " + VpnPrefs.expiresAt, color = AppColors.textSecondary)
        // The demo passed at launch is shown once per process.
        if (initialBrowseDemo != null && !NeonActivity.demoShown) {
            // The flag is set by an effect after this composition, so the demo text shows in the
            // composition that launches it and not in later ones that read the flag as true.
            LaunchedEffect(Unit) { NeonActivity.demoShown = true }
            Text(initialBrowseDemo, color = AppColors.textMuted)
        }
        Spacer(Modifier.height(16.dp))
        Button(onClick = onPickTariffs, modifier = Modifier.fillMaxWidth()) { Text("Выбрать тариф") }
    }
}

/**
 * Shows [content] (the main layer) unless a profile layer is open: the bind methods (backup), the
 * settings editor, or a more-tools sheet, in that order.
 */
@Composable
fun ProfileEditorStandaloneLayer(
    profileEditorActive: Boolean,
    moreToolsOnly: Boolean,
    profileBackupModeActive: Boolean,
    onOpenMarketTab: () -> Unit,
    onOpenMoreBackup: () -> Unit,
    onCloseProfileEditor: () -> Unit,
    content: @Composable () -> Unit,
) {
    // With no profile layer open, the main content is returned as is, and no back handler or
    // column of this layer is added.
    if (!profileEditorActive && !moreToolsOnly && !profileBackupModeActive) {
        content()
        return
    }
    val context = LocalContext.current
    // The editor alone has no handler in NeonActivity; this one closes it.
    BackHandler(enabled = profileEditorActive && !profileBackupModeActive) { onCloseProfileEditor() }
    // Closes the backup layer and the editor before switching to the market tab; a more-tools
    // sheet is not closed here.
    val toTariffs = {
        ProfileBackupMode.close()
        onCloseProfileEditor()
        onOpenMarketTab()
    }
    // Sheets that scroll themselves get no scrolling parent.
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // The order of the branches gives precedence when several flags are set: backup first,
        // then the editor, then the more-tools sheet.
        when {
            profileBackupModeActive -> Column(Modifier.verticalScroll(rememberScrollState())) {
                LayerBar({ ProfileBackupMode.close() }, toTariffs)
                // Connecting from the bind methods closes the backup layer.
                val onConnect = remember { { ProfileBackupMode.close() } }
                SetupSheetContent(0, context, onConnect).invoke(this, Modifier)
            }
            profileEditorActive -> {
                LayerBar(onCloseProfileEditor, toTariffs)
                // Variant 1 of the setup content is the editor, and it shares the picker status
                // and unlink flag kept in ProfileEditorMode.
                SetupSheetContent(1, ProfileEditorMode.pickerStatus, ProfileEditorMode.confirmUnlink).invoke(this, Modifier)
                if (ProfileEditorMode.confirmUnlink.value) {
                    val log = remember { {} }
                    @Suppress("UNCHECKED_CAST")
                    val confirm = remember(context) { ActionRunner(context, log, ProfileEditorMode.confirmUnlink as MutableState<Any>, 2) }
                    // Dismissing or cancelling only resets the flag, so the editor stays open
                    // without unlinking.
                    AlertDialog(
                        onDismissRequest = { ProfileEditorMode.confirmUnlink.value = false },
                        title = { Text("Отвязать устройство?") },
                        confirmButton = { TextButton(onClick = confirm) { Text("Отвязать") } },
                        dismissButton = { TextButton(onClick = { ProfileEditorMode.confirmUnlink.value = false }) { Text("Отмена") } },
                    )
                }
            }
            else -> Column(Modifier.verticalScroll(rememberScrollState())) {
                // StoredConfigMode.close has an empty body, so the about sheet's values stay in
                // place until the next open re-reads them.
                LayerBar({ StoredConfigMode.close(); MoreToolsMode.close() }, toTariffs)
                // "about", and any tool name not listed, falls through to the else branch with the
                // share button and diagnostics.
                when (MoreToolsMode.tool) {
                    "support" -> {
                        // The message draft and the logs toggle live only while this sheet is
                        // composed; the toggle starts on.
                        val message = remember { mutableStateOf("") }
                        val withLogs = remember { mutableStateOf(true) }
                        val openTelegram = remember(context) { MenuAction(context, 9) }
                        remember(context) { ExpandableCardContent(context, openTelegram, message, withLogs) }.invoke(this)
                        Spacer(Modifier.height(20.dp))
                        // The list is fixed, so each entry's remembered open flag stays tied to
                        // the same question; entries are numbered from 1, as "1", "2", "3".
                        faq.forEachIndexed { i, (question, answer) ->
                            val open = remember { mutableStateOf(false) }
                            Column(Modifier.fillMaxWidth().clickable { open.value = !open.value }.padding(vertical = 10.dp)) {
                                remember { ExpandableCardContent(answer, "${i + 1}", question, open) }.invoke(this)
                            }
                        }
                    }
                    "inbox" -> InboxSheet()
                    "devices" -> DevicesSheet()
                    else -> {
                        // Sharing the APK runs in MainActivity (ActionRunnable 10), which opens the chooser.
                        TextButton(onClick = { context.neonAction("com.soltanex.NEON_SHARE_APK") }) { Text("Отправить VPNR") }
                        // The diagnostics work on StoredConfigMode's states, which the "О
                        // программе" row fills from prefs right before opening this sheet.
                        remember(context) {
                            DiagnosticsScreen(context, StoredConfigMode.cc, StoredConfigMode.hev, StoredConfigMode.pace, StoredConfigMode.xudp)
                        }.invoke(this)
                    }
                }
            }
        }
    }
}

/**
 * This order sets both the order of the bottom bar and the header title MainNavigationGraph looks
 * up by tab id.
 */
private val navTabs = listOf(
    Triple(NavigationCoordinator.NEON_NAV_TAB_HOME, "Главная", Icons.Filled.Home),
    Triple(NavigationCoordinator.NEON_NAV_TAB_SERVERS, "Серверы", Icons.Filled.LocationOn),
    Triple(NavigationCoordinator.NEON_NAV_TAB_MARKET, "Маркет", Icons.Filled.ShoppingCart),
    Triple(NavigationCoordinator.NEON_NAV_TAB_PROFILE, "Профиль", Icons.Filled.Person),
)

@Composable
fun NeonBottomNavigation(modifier: Modifier = Modifier) {
    // A tap only writes the tab id to NavigationCoordinator; MainNavigationGraph reads the same
    // state and switches content.
    NavigationBar(modifier = modifier) {
        navTabs.forEach { (tab, label, icon) ->
            NavigationBarItem(
                selected = NavigationCoordinator.selectedNavTab == tab,
                onClick = { NavigationCoordinator.changeSelectedNavTab(tab) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
            )
        }
    }
}

/**
 * The selected tab's content under a header. An open inner sheet (the bunker platforms) hides the
 * header, and NeonActivity hides the bottom bar with it. Here also run the update check and the
 * link keep-alive, and inbox popups and a downloaded update are offered.
 */
@Composable
fun MainNavigationGraph(onHeaderVisibilityChange: (Boolean) -> Unit) {
    val context = LocalContext.current
    // The update check writes into update, and the dialog below reads it.
    val launchCount = remember { mutableStateOf(0) }
    val update = remember { mutableStateOf<AppUpdate?>(null) }
    LaunchedEffect(Unit) { UpdateCheckLoop(null, context, launchCount, update)(this) }
    // The keep-alive gets the application context, which outlives the activity that hosts this
    // composition.
    LaunchedEffect(Unit) { KeepAliveTask(null, context.applicationContext).run() }
    InboxPopup()
    @Suppress("UNCHECKED_CAST")
    val later = remember { ResetAction(14, update as MutableState<Any?>) }
    // The dialog stays up while update is non-null; for a forced update, tapping outside does
    // nothing and no "Позже" button is offered.
    update.value?.let { cfg ->
        AlertDialog(
            onDismissRequest = { if (!cfg.forced) later() },
            title = { Text("Доступно обновление " + cfg.version) },
            text = { Text(cfg.changelog) },
            confirmButton = { TextButton(onClick = { DeferredDispatcher(4, context, cfg)() }) { Text("Установить") } },
            dismissButton = if (cfg.forced) null else { { TextButton(onClick = later) { Text("Позже") } } },
        )
    }
    // Typed Any because ActionRunner writes into it; the sheet counts as open only when the value
    // equals true.
    val bunker = remember { mutableStateOf<Any>(false) }
    val bunkerOpen = bunker.value == true
    // Keyed on bunkerOpen, the callback fires on entry with true and again on each change, so the
    // header and bottom bar follow the sheet.
    LaunchedEffect(bunkerOpen) { onHeaderVisibilityChange(!bunkerOpen) }
    // The market request is consumed: after switching tabs the flag is closed, the effect restarts
    // with false and does nothing.
    LaunchedEffect(HomeNavigationBrowserMode.isActive) {
        if (HomeNavigationBrowserMode.isActive) {
            NavigationCoordinator.changeSelectedNavTab(NavigationCoordinator.NEON_NAV_TAB_MARKET)
            HomeNavigationBrowserMode.close()
        }
    }
    // Back closes the bunker sheet only while it is open, and it takes priority over back handlers
    // registered earlier.
    BackHandler(enabled = bunkerOpen) { bunker.value = false }
    val tab = NavigationCoordinator.selectedNavTab
    // The server picker and the bunker sheet scroll themselves, so only the other tabs get a
    // scrolling column.
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = 20.dp)) {
        // The open bunker sheet replaces both the header and the tab content.
        if (bunkerOpen) {
            BunkerSheet(onDone = { bunker.value = false })
        } else {
            // The header title is the label of the navTabs entry whose id matches the selected
            // tab.
            Text(navTabs.first { it.first == tab }.second, modifier = Modifier.padding(vertical = 16.dp), style = MaterialTheme.typography.headlineMedium)
            val scroll = Modifier.verticalScroll(rememberScrollState())
            when (tab) {
                NavigationCoordinator.NEON_NAV_TAB_HOME -> Column(scroll) { HomeTab() }
                // ServersTab is placed directly in the column, with no scrolling wrapper of its
                // own.
                NavigationCoordinator.NEON_NAV_TAB_SERVERS -> ServersTab(bunker)
                NavigationCoordinator.NEON_NAV_TAB_MARKET -> Column(scroll) { MarketTab() }
                else -> Column(scroll) { ProfileTab() }
            }
        }
    }
}

/** The bind-waiting card while a bind is pending; its button checks the link now. */
@Composable
private fun ColumnScope.BindWaitingCard() {
    // Returning before any remember call means the card keeps no state while no bind is pending.
    if (!BindStateHolder.pending.value) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The click object is remembered per context and captures the card's coroutine scope.
    val onConfirm = remember(context) {
        object : ClickAction {
            override fun invoke() {
                scope.launch {
                    // Cleared with the check itself: a linked device may leave the paywall, and with it
                    // this card's scope, before the check returns here.
                    withContext(Dispatchers.IO) {
                        // On a false result nothing is cleared, so the card stays and can be
                        // checked again.
                        if (ApiClient.refreshLink(TunnelConfigs.deviceIdHash(context))) BindStateHolder.linked()
                    }
                }
            }
        }
    }
    BindWaitOrBunkerContent(BindStateHolder.pendingMethod.value, BindStateHolder.status.value, onConfirm).invoke(this)
    Spacer(Modifier.height(16.dp))
}

@Composable
private fun ColumnScope.HomeTab() {
    val context = LocalContext.current
    // Service state and traffic are not observable; they are read again every second.
    var tick by remember { mutableIntStateOf(0) }
    // The loop lives as long as HomeTab is composed and is cancelled when another tab is selected.
    LaunchedEffect(Unit) { while (true) { delay(1000L); tick++ } }
    val banner = remember { mutableStateOf<MarqueeConfig?>(null) }
    val notices = remember { mutableStateOf<List<*>>(emptyList<Any>()) }
    LaunchedEffect(Unit) { BannerStateLoader(context, banner, notices).load() }
    // Reading tick here subscribes this scope, so it recomposes each second and re-reads isRunning
    // and the VpnPrefs values below.
    tick
    val running = MyVpnService.isRunning
    banner.value?.let {
        // Banner colors are strings parsed with android.graphics.Color.parseColor, e.g. "#RRGGBB".
        Text(
            it.text,
            modifier = Modifier.fillMaxWidth().background(Color(android.graphics.Color.parseColor(it.bgColor)), RoundedCornerShape(12.dp)).padding(12.dp),
            color = Color(android.graphics.Color.parseColor(it.textColor)),
            fontSize = it.fontSize.sp,
        )
        Spacer(Modifier.height(12.dp))
    }
    // notices holds an untyped list; only its ServerNotification entries are shown.
    notices.value.filterIsInstance<ServerNotification>().forEach {
        Text(it.title, style = MaterialTheme.typography.titleSmall)
        Text(it.body, color = AppColors.textSecondary)
        Spacer(Modifier.height(12.dp))
    }
    BindWaitingCard()
    Text(if (running) "Подключено" else "Отключено", style = MaterialTheme.typography.titleLarge)
    Text(
        if (VpnPrefs.isAutoSelectServer) "Автовыбор сервера" else VpnPrefs.prefs.getString("active_server_name", "").orEmpty(),
        color = AppColors.textSecondary,
    )
    Spacer(Modifier.height(16.dp))
    // The ring is the share of traffic left.
    val total = VpnPrefs.prefs.getFloat("total_gb", 0f)
    Canvas(Modifier.size(120.dp).align(Alignment.CenterHorizontally)) {
        // The fraction is remaining over total, e.g. 5 of 20 GB gives 0.25; a total of 0 gives 0
        // and avoids dividing by zero. The radius is 0.48 of the shorter side, about 57.6 dp on
        // the 120 dp canvas.
        CanvasDrawAction(if (total > 0f) VpnPrefs.remainingGb / total else 0f, ringBrush, size.minDimension * 0.48f)(this)
    }
    Spacer(Modifier.height(16.dp))
    val haptic = LocalHapticFeedback.current
    val pressing = remember { mutableStateOf<Any>(false) }
    // Keyed on running, so when the state flips the runner is rebuilt and sends the matching
    // connect or disconnect action.
    val toggle = remember(running) {
        ActionRunner(haptic, { context.neonAction(if (running) "com.soltanex.QUICK_DISCONNECT" else "com.soltanex.QUICK_CONNECT") }, pressing, 0)
    }
    Button(onClick = toggle, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text(if (running) "Отключить" else "Подключить") }
    Spacer(Modifier.height(20.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Column { StatRow(formatBytesShort(VpnPrefs.totalDownload), AppColors.accent, "скачано") }
        Column { StatRow(formatBytesShort(VpnPrefs.totalUpload), AppColors.Secondary, "загружено") }
        // The remaining traffic is shown with one decimal, e.g. 12.345 as "12.3" in a locale that
        // uses a dot.
        Column { StatRow(String.format("%.1f", VpnPrefs.remainingGb), AppColors.textPrimary, "ГБ осталось") }
    }
}

@Composable
private fun ColumnScope.ServersTab(bunker: MutableState<Any>) {
    val context = LocalContext.current
    // viewModel() returns the model of the current ViewModelStoreOwner, so the server list
    // survives leaving and reopening the tab.
    val vm: AppViewModel = viewModel()
    // Servers are loaded again each time the tab enters composition.
    LaunchedEffect(Unit) { vm.loadServers(context) }
    val latencies = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val selectedServer = remember { mutableStateOf<ServerItem?>(null) }
    val busy = remember { mutableStateOf(false) }
    val version = remember { mutableStateOf(0) }
    val apply = remember(context) { SelectionApplier(vm, context, busy, version) }
    // Reading version subscribes this tab; bumping it recomposes the tab, which re-reads the
    // VpnPrefs selection it passes to the rows.
    version.value
    // ActionRunner 4 opens the bunker sheet for the bunker row (any other row it would hand to apply).
    val pick = remember { { uid: String, _: Any?, _: Boolean -> apply(uid) } }
    val bunkerRow = remember { ActionRunner(ServerItem("bunker", "", "", ""), pick, bunker, 4) }
    // The bunker row shows as selected only for a manual choice whose stored uid is "bunker".
    ServerRow("🛡 Бункерный режим", "", !VpnPrefs.isAutoSelectServer && VpnPrefs.selectedServerUid == "bunker", onClick = bunkerRow)
    Spacer(Modifier.height(8.dp))
    ServerPickerSheet(
        servers = vm.servers.value,
        selectedId = VpnPrefs.selectedServerUid,
        autoSelect = VpnPrefs.isAutoSelectServer,
        latencies = latencies,
        onSelect = { auto, id, _ ->
            if (auto) {
                // Auto-select stores auto on with an empty uid, bumps version so the rows redraw,
                // and then asks MainActivity to apply the selection and connect.
                VpnPrefs.setAutoSelectServer(true)
                VpnPrefs.setSelectedServerUid("")
                version.value += 1
                context.applySelection("", true)
            } else {
                // A manual pick is left wholly to SelectionApplier, which got the busy and version
                // states.
                apply(id)
            }
        },
        selectedServer = selectedServer,
    )
}

/** Bunker platforms; connecting picks the bunker server with the chosen platform. */
@Composable
private fun ColumnScope.BunkerSheet(onDone: () -> Unit) {
    val context = LocalContext.current
    // The platform starts from the stored one and is then edited only in this remembered state,
    // which goes to the sheet's content.
    val platform = remember { mutableStateOf(VpnPrefs.bunkerPlatform) }
    val onConnect = remember(context) {
        object : ClickAction {
            override fun invoke() {
                // The bunker choice is written to prefs first; then MainActivity is asked to apply
                // it and connect, and onDone closes the sheet, which shows the header again.
                VpnPrefs.setSelectedServerUid("bunker")
                VpnPrefs.setAutoSelectServer(false)
                context.applySelection("bunker", false)
                onDone()
            }
        }
    }
    LayerBar(onDone, null)
    BindWaitOrBunkerContent(context, onConnect, platform).invoke(this)
}

@Composable
private fun ColumnScope.MarketTab() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val stats = remember { mutableStateOf<ReferralStats?>(null) }
    // The referral stats are loaded once on IO each time the tab enters composition; until then
    // the stats block is hidden.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { ReferralStatsLoader(context, stats)() } }
    TariffList()
    Spacer(Modifier.height(24.dp))
    Text("Пригласи друга", style = MaterialTheme.typography.titleMedium)
    stats.value?.let {
        Text("Приглашено: ${it.total}, успешно: ${it.success}", color = AppColors.textSecondary)
        Text("Бонус: ${it.days} дн", color = AppColors.textSecondary)
        // At most the first ten characters of expiresAt are passed to the card.
        TrafficBannerCard(it.gb.toFloat(), it.percent, VpnPrefs.expiresAt.take(10))
    }
    OutlinedButton(
        onClick = {
            scope.launch {
                // The invite is fetched with deviceId, while the payment request in TariffList
                // sends deviceIdHash.
                val invite = withContext(Dispatchers.IO) { ApiClient.fetchInvite(ApiClient.deviceId(context)) }
                // A null invite and an empty page URL both end in the toast.
                val link = invite?.pageUrl.orEmpty()
                if (link.isEmpty()) Toast.makeText(context, "Приглашение недоступно", Toast.LENGTH_SHORT).show()
                else context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), null))
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Поделиться приглашением") }
}

@Composable
private fun ColumnScope.ProfileTab() {
    val context = LocalContext.current
    // The account state starts from a prefs snapshot; SettingsActions gets it to update.
    val account = remember { mutableStateOf(prefsSnapshot()) }
    // The effect is keyed on the context; SettingsActions's result is cast to
    // DisposableEffectResult, which the effect must return.
    DisposableEffect(context) { SettingsActions(0, context, account)(this) as DisposableEffectResult }
    // Reading account subscribes this tab, so the name below is re-read when the account state
    // changes.
    account.value
    if (VpnPrefs.isLinked) {
        // A linked account with a blank or missing name shows "аккаунт без имени".
        Text(VpnPrefs.prefs.getString("linked_username", "").orEmpty().ifBlank { "аккаунт без имени" }, style = MaterialTheme.typography.titleLarge)
    } else {
        Text("Устройство не привязано", style = MaterialTheme.typography.titleLarge)
    }
    Spacer(Modifier.height(12.dp))
    BindWaitingCard()
    // Each row only sets a mode flag; the layer that reads the flag draws the screen.
    MenuRow("Подписка") { SubscriptionBrowserMode.open() }
    MenuRow("Привязать устройство") { ProfileBackupMode.open() }
    MenuRow("Настройки") { ProfileEditorMode.openProfileEditor() }
    MenuRow("Сообщения") { MoreToolsMode.open("inbox") }
    MenuRow("Устройства") { MoreToolsMode.open("devices") }
    MenuRow("Поддержка") { MoreToolsMode.open("support") }
    MenuRow("О программе") {
        // StoredConfigMode is filled from prefs before the about sheet opens, so its diagnostics
        // show stored values on the first frame.
        StoredConfigMode.open()
        MoreToolsMode.open("about")
    }
}
