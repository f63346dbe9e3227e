/*
 * Renders one of two sheet bodies chosen by mode, and reads the untyped first and second arguments
 * differently in each branch. In mode 0 they must be a Context and a no-argument callback;
 * otherwise they must be a MutableState<String> and a MutableState<Any>, and a value of the wrong
 * class fails the cast during composition. Clicks go to remembered action objects that receive
 * these states or callbacks plus an integer argument. Preference values are read straight from
 * VpnPrefs, while the split-tunnel choice and a reset counter are Compose state that trigger
 * redraws.
 */
package app.vpn.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.vpn.VpnPrefs

/**
 * Содержимое нижних листов: при mode 0 — выбор способа привязки устройства,
 * иначе — настройки приложения.
 */
class SetupSheetContent(
    private val mode: Int,
    private val first: Any,
    private val second: Any,
) : ComposableContent<ColumnScope> {
    @Composable
    override operator fun invoke(
        scope: ColumnScope,
        modifier: Modifier,
    ) {
        when (mode) {
            // Only exactly 0 selects the binding picker; mode 1, 5 or -1 all fall through to the
            // settings branch.
            0 -> {
                // Привязка устройства: выбор способа.
                val context = first as Context
                // At runtime this cast only checks that the object is a Function0, so a
                // non-function second argument throws ClassCastException here.
                val onConnect = second as () -> Unit
                // This column has no scroll modifier, so content taller than the sheet cannot be
                // scrolled into view.
                Column(
                    modifier =
                        Modifier
                            .padding(horizontal = AppDimens.horizontalPadding)
                            .padding(bottom = 30.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        "Привязать устройство",
                        color = AppColors.textPrimary,
                        style = MaterialTheme.typography.headlineSmall,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Привяжите устройство к вашей подписке — способ на выбор.",
                        color = AppColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Keyed on context and onConnect, so a new action is built when either
                    // changes; the four entries differ only in the integer 0 to 3 passed to
                    // SetupAction.
                    val telegram = remember(context, onConnect) { SetupAction(context, onConnect, 0) }
                    settingsEntry(
                        icon = "✈",
                        title = "Через Telegram",
                        subtitle = "бот привяжет устройство к аккаунту",
                        onClick = telegram,
                    )
                    Spacer(Modifier.height(10.dp))
                    val vk = remember(context, onConnect) { SetupAction(context, onConnect, 1) }
                    settingsEntry(
                        icon = "Ⓥ",
                        title = "Через VK",
                        subtitle = "вход по VK ID",
                        onClick = vk,
                    )
                    Spacer(Modifier.height(10.dp))
                    val google = remember(context, onConnect) { SetupAction(context, onConnect, 2) }
                    settingsEntry(
                        icon = "Ⓖ",
                        title = "Через Google",
                        subtitle = "вход по Google-аккаунту",
                        onClick = google,
                    )
                    Spacer(Modifier.height(10.dp))
                    val qr = remember(context, onConnect) { SetupAction(context, onConnect, 3) }
                    settingsEntry(
                        icon = "▦",
                        title = "По QR-коду",
                        subtitle = "сканировать код со второго устройства",
                        onClick = qr,
                    )
                }
            }

            else -> {
                // Padding comes before verticalScroll, so the side and bottom insets stay fixed
                // outside the scrolling area instead of scrolling with the content.
                Column(
                    modifier =
                        Modifier
                            .padding(horizontal = AppDimens.horizontalPadding)
                            .padding(bottom = 30.dp)
                            .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        "Настройки",
                        color = AppColors.textPrimary,
                        style = MaterialTheme.typography.headlineSmall,
                    )

                    // --- Основные ---
                    settingsHeader("Основные")
                    // A SharedPreferences read is not observable state, so the switch shows a
                    // changed value only when something else recomposes this body; a missing key
                    // counts as on.
                    val show = VpnPrefs.prefs.getBoolean("show_notifications", true)
                    // Remembered without keys, so each switch keeps one MultiLambda instance
                    // across recompositions, built with 8 and 9 respectively.
                    val onNotify = remember { MultiLambda(8) }
                    settingsSwitch("Уведомления", "статус подключения в шторке", show, onNotify)
                    val autoUpd = VpnPrefs.prefs.getBoolean("auto_update_check", true)
                    val onAutoUpd = remember { MultiLambda(9) }
                    settingsSwitch("Проверять обновления", "уведомлять о новых версиях", autoUpd, onAutoUpd)

                    // --- Маршрутизация ---
                    settingsHeader("Маршрутизация")
                    // VpnPrefs is read only on first composition; after that the choice lives in
                    // this state, which ValueSetter receives cast to MutableState<Any>, and any
                    // write to it recomposes the body.
                    val value = remember { mutableStateOf(VpnPrefs.splitTunnelMode) }
                    settingsChoice(
                        options = listOf("off" to "Выкл", "blacklist" to "Только выбранные", "whitelist" to "Кроме выбранных"),
                        selected = value.value,
                        onSelect = remember { ValueSetter(value as MutableState<Any>, 3) },
                    )
                    // For example, choosing "blacklist" or "whitelist" adds the app button and
                    // picker, while "off" removes both from composition.
                    if (value.value != "off") {
                        // With three saved apps the label reads "Выбрать приложения (3)"; with
                        // none, the count suffix is left out.
                        val n = VpnPrefs.splitTunnelApps.size
                        // The action and AppPicker both cast first to MutableState<String>, so
                        // they share one state object.
                        val apps = remember { OpenAppPickerAction(first as MutableState<String>, 29) }
                        settingsButton("Выбрать приложения" + if (n > 0) " ($n)" else "", apps)
                        AppPicker(first as MutableState<String>)
                    }

                    // --- Статистика ---
                    settingsHeader("Статистика")
                    settingsText(
                        "Скачано: " + formatBytesShort(VpnPrefs.totalDownload) +
                            " · Загружено: " + formatBytesShort(VpnPrefs.totalUpload),
                    )
                    // The counter's value is never used; it serves only as observable state handed
                    // to ResetStatsAction.
                    val resetCounter = remember { mutableStateOf(0) }
                    val reset = remember { ResetStatsAction(resetCounter as MutableState<Any>, 0) }
                    // Read here so a reset redraws the totals above.
                    resetCounter.value
                    settingsButton("Сбросить статистику", reset)

                    // --- Фоновая работа — чтобы Android не убивал VPN в фоне ---
                    settingsHeader("Фоновая работа")
                    // In this branch first holds a MutableState, so MenuAction gets its Context
                    // from the composition local instead.
                    val context = LocalContext.current
                    settingsText(
                        "Чтобы VPN не отваливался в фоне — разреши работу без ограничений батареи.",
                    )
                    // Keyed on context, so the action is rebuilt if the hosting Context changes.
                    val ignoreBattery = remember(context) { MenuAction(context, 13) }
                    settingsButton("Не давать засыпать (батарея)", ignoreBattery)

                    // --- Аккаунт ---
                    settingsHeader("Аккаунт")
                    if (VpnPrefs.isLinked) {
                        // orEmpty covers a null from getString, and ifBlank replaces an empty or
                        // whitespace name; String.format uses the default locale, so 3.456 GB
                        // shows as 3.46, or as 3,46 under a Russian locale.
                        settingsText(
                            "Привязано: " +
                                (VpnPrefs.prefs.getString("linked_username", "").orEmpty().ifBlank { "аккаунт без имени" }) +
                                " · остаток " + String.format("%.2f", VpnPrefs.remainingGb) + " ГБ",
                        )
                        // second is cast to MutableState<Any> and passed to ResetStatsAction with
                        // argument 1, while the statistics reset above uses 0.
                        val confirmUnlink = remember { ResetStatsAction(second as MutableState<Any>, 1) }
                        settingsButton("Отвязать устройство", confirmUnlink)
                    } else {
                        settingsText("Устройство не привязано к аккаунту.")
                    }
                }
            }
        }
    }
}
