/*
 * Shows an internal about and diagnostics panel: build and package details, the active transport,
 * and controls bound to four caller-owned text states for congestion control, HEV profile, pace
 * and concurrency. Labels and selectors read those states' values, so a change made through an
 * action shows up on the next recomposition. Each button or selector gets an action object that
 * `remember(context)` builds once and reuses for as long as the context stays the same. The
 * remaining buttons and link rows differ only in the integer code they pass to `MenuAction`.
 */
package app.vpn.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import app.vpn.VpnPrefs
import app.vpn.TunnelProfiles

/**
 * The four states are owned by the caller. This class only reads `.value` for display and hands
 * the state objects to the action classes, which are what change them.
 */
class DiagnosticsScreen(
    private val context: Context,
    private val ccState: MutableState<String>,
    private val hevState: MutableState<String>,
    private val paceState: MutableState<String>,
    private val concurrencyState: MutableState<String>,
) : ComposableContent3<ColumnScope> {

    /**
     * The `ColumnScope` argument is not used; the layout comes entirely from the `Column` built
     * below.
     */
    @Composable
    override fun invoke(sheet: ColumnScope) {
        // Modifier order matters: the navigation bar inset is applied first, so the horizontal
        // padding and the extra 30.dp at the bottom are added on top of it rather than overlapping
        // the bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(horizontal = AppDimens.horizontalPadding)
                .padding(bottom = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = "О программе",
                color = AppColors.textPrimary,
                style = MaterialTheme.typography.headlineSmall,
            )

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = "Sample Tunnel",
                color = AppColors.textPrimary,
                style = MaterialTheme.typography.titleLarge,
            )

            Spacer(modifier = Modifier.height(2.dp))

            Text(
                text = "сборка 308 · 2.18.110-submarine-gsm-internal",
                color = AppColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(modifier = Modifier.height(4.dp))

            Text(
                text = "пакет ${context.packageName}",
                color = AppColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )

            // A plain preferences read, not a Compose state, so a new value appears only when
            // something else triggers recomposition. "none" covers both a missing key and a null
            // result.
            val transport = VpnPrefs.prefs
                .getString("active_transport_debug", "none") ?: "none"

            Text(
                text = "транспорт $transport",
                color = AppColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )

            Text(
                text = "Hysteria CC ${ccState.value}",
                color = AppColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Label names the current congestion control and the one the button switches to
            val ccLabel = when (ccState.value) {
                "bbr-standard" -> "CC: BBR standard → Reno"
                "reno" -> "CC: Reno → BBR conservative"
                else -> "CC: BBR conservative → BBR standard"
            }

            // The label follows the state, for example "reno" gives "CC: Reno → BBR conservative".
            // Any other value, including an empty string, falls into the else branch and shows BBR
            // conservative. The action is keyed only on context, so it keeps the same `ccState`
            // across recompositions.
            AboutSheetButton(
                label = ccLabel,
                action = remember(context) {
                    StateAction(context, ccState, 1)
                },
            )

            Spacer(modifier = Modifier.height(12.dp))

            // The profile is looked up once per composition from the stored id, so the title line
            // and the active-values line below always describe the same profile.
            val selectedHev = TunnelProfiles.findProfile(hevState.value)

            Text(
                text = "HEV: ${selectedHev.title}",
                color = AppColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )

            // Each option pairs a profile id, which is compared with `hevState.value`, with
            // display text of the form "title — values".
            OptionSelector(
                label = "Профиль HEV (internal)",
                profiles = TunnelProfiles.PROFILES.map { profile ->
                    profile.id to "${profile.title} — ${profile.values}"
                },
                value = hevState.value,
                action = remember(context) {
                    SettingsActions(1, context, hevState)
                },
            )

            // Built from the same `selectedHev` as the title above. The fixed suffix says that
            // choosing a HEV profile leaves the Hysteria CC setting as it is.
            val effectiveHev = "Активные значения: " +
                selectedHev.values +
                ". Hysteria CC не меняется."

            Text(
                text = effectiveHev,
                color = AppColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )

            Text(
                text = "После переподключения сверяй нативную строку VPNR_HEV_EFFECTIVE в live ADB-логе.",
                color = AppColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )

            // Uses the same `StateAction` class as the CC button, but with code 2 and bound to
            // `hevState` instead.
            AboutSheetButton(
                label = "HEV: вернуть базу",
                action = remember(context) {
                    StateAction(context, hevState, 2)
                },
            )

            Spacer(modifier = Modifier.height(12.dp))

            // Shows the raw stored strings with units appended; pace "5" and concurrency "16"
            // render as "pace=5ms, XUDP=16".
            Text(
                text = "Submarine GSM: pace=${paceState.value}ms, XUDP=${concurrencyState.value}",
                color = AppColors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )

            // Option keys are strings matched against `paceState.value`; here "5" is the value
            // labelled as the baseline.
            OptionSelector(
                label = "Submarine POST pace (internal)",
                profiles = listOf(
                    "1" to "1 ms",
                    "5" to "5 ms (baseline 300)",
                    "10" to "10 ms",
                    "20" to "20 ms",
                    "25" to "25 ms",
                    "40" to "40 ms",
                ),
                value = paceState.value,
                action = remember(context) {
                    SettingsActions(2, context, paceState)
                },
            )

            // Same pattern as the pace selector, with "16" as the value labelled baseline. Both
            // selectors share the `SettingsActions` class and differ only by code and target
            // state.
            OptionSelector(
                label = "Submarine XUDP concurrency (internal)",
                profiles = listOf(
                    "1" to "1",
                    "4" to "4",
                    "5" to "5",
                    "10" to "10",
                    "16" to "16 (baseline 300)",
                    "25" to "25",
                ),
                value = concurrencyState.value,
                action = remember(context) {
                    SettingsActions(3, context, concurrencyState)
                },
            )

            // The label's 5/16 matches the two baseline options above. Both `String` states are
            // passed as `MutableState<Any>` through an unchecked cast; generics are erased at
            // runtime, so the same state objects reach `ActionRunner`.
            AboutSheetButton(
                label = "Submarine: вернуть 5/16",
                action = remember(context) {
                    ActionRunner(context, paceState as MutableState<Any>, concurrencyState as MutableState<Any>)
                },
            )

            Spacer(modifier = Modifier.height(8.dp))

            // The three call-marker buttons share one layout and differ only in the code, 3 to 5,
            // passed to `MenuAction`.
            AboutSheetButton(
                label = "Метка звонка: старт",
                action = remember(context) {
                    MenuAction(context, 3)
                },
            )

            AboutSheetButton(
                label = "Метка звонка: фриз",
                action = remember(context) {
                    MenuAction(context, 4)
                },
            )

            AboutSheetButton(
                label = "Метка звонка: конец",
                action = remember(context) {
                    MenuAction(context, 5)
                },
            )

            Spacer(modifier = Modifier.height(8.dp))

            AboutSheetButton(
                label = "Отправить HEV-диагностику",
                action = remember(context) {
                    MenuAction(context, 6)
                },
            )

            Spacer(modifier = Modifier.height(18.dp))

            // The value text is only displayed; what a tap does is decided by the `MenuAction`
            // code, 7 to 9 for these three rows.
            LinkRow(
                icon = "✈",
                title = "Сообщество",
                value = "t.me/sample_community",
                action = remember(context) {
                    MenuAction(context, 7)
                },
            )

            LinkRow(
                icon = "🌐",
                title = "Сайт",
                value = "sample-tunnel.example",
                action = remember(context) {
                    MenuAction(context, 8)
                },
            )

            LinkRow(
                icon = "✈",
                title = "Поддержка",
                value = "t.me/sample_helpdesk",
                action = remember(context) {
                    MenuAction(context, 9)
                },
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Code 10 is a separate `MenuAction`. It is independent of the update loop that starts
            // the check activity on its own.
            AboutSheetButton(
                label = "Проверить обновления",
                action = remember(context) {
                    MenuAction(context, 10)
                },
            )

            Spacer(modifier = Modifier.height(20.dp))

            // `fillMaxWidth` together with `TextAlign.Center` centers the footer text across the
            // full width, not just inside its own text bounds.
            Text(
                text = "© 2025–2026 Sample Tunnel",
                modifier = Modifier.fillMaxWidth(),
                color = AppColors.textMuted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
