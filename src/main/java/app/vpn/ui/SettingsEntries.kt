package app.vpn.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.graphics.drawable.toBitmap
import app.soltanex.callbacks.ActionDispatcher
import app.vpn.VpnPrefs
import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A bind method card: icon, title and a subtitle, tappable as a whole. */
@Composable
fun settingsEntry(icon: String, title: String, subtitle: String, onClick: ClickAction) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(AppColors.surface, AppShapes.button)
            .border(1.dp, AppColors.border, AppShapes.button)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, color = AppColors.accent, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** A section heading of the settings sheet. */
@Composable
fun settingsHeader(title: String) {
    Spacer(Modifier.height(18.dp))
    Text(title, color = AppColors.accent, style = MaterialTheme.typography.labelLarge)
    Spacer(Modifier.height(6.dp))
}

/** A setting with a switch; [onChange] gets the new value. */
@Composable
fun settingsSwitch(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Any?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        // The switch shows the value read at composition; the handler stores the new one.
        val state = remember { mutableStateOf(checked) }
        Switch(
            checked = state.value,
            onCheckedChange = { state.value = it; onChange(it) },
            colors = SwitchDefaults.colors(checkedTrackColor = AppColors.accent, uncheckedTrackColor = AppColors.Track),
        )
    }
}

/** One row of choices, each pair being (value, label); [onSelect] gets the picked value. */
@Composable
fun settingsChoice(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Any?) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        for ((key, label) in options) {
            val on = key == selected
            Text(
                label,
                modifier = Modifier
                    .weight(1f)
                    .padding(2.dp)
                    .background(if (on) AppColors.selectedBackground else AppColors.surface, AppShapes.button)
                    .border(1.dp, if (on) AppColors.accent else AppColors.border, AppShapes.button)
                    .clickable { onSelect(key) }
                    .padding(vertical = 10.dp, horizontal = 6.dp),
                color = if (on) AppColors.textPrimary else AppColors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/** A full-width outlined button of the settings sheet. */
@Composable
fun settingsButton(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, color = AppColors.textPrimary)
    }
}

/** A line of explanatory text of the settings sheet. */
@Composable
fun settingsText(text: String) {
    Text(text, modifier = Modifier.padding(vertical = 4.dp), color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
}

/** Bytes in the largest unit that keeps the number at 1 or more: "512 Б", "1.5 МБ", "2.03 ГБ". */
fun formatBytesShort(bytes: Long): String = when {
    bytes < 1024L -> "$bytes Б"
    bytes < 1024L * 1024 -> String.format("%.1f КБ", bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> String.format("%.1f МБ", bytes / (1024.0 * 1024))
    else -> String.format("%.2f ГБ", bytes / (1024.0 * 1024 * 1024))
}

/**
 * A bind method of the bind sheet: 0 Telegram, 1 VK, 2 Google, 3 QR code. MainActivity runs it
 * (its ActionRunnable 18, 20, 21, 19). Telegram and VK finish in the other app, so the bind is
 * marked pending for the bind-waiting card until the link status says linked.
 */
class SetupAction(
    private val context: Context,
    private val onConnect: () -> Unit,
    private val method: Int,
) : ClickAction {
    override fun invoke() {
        if (method == 0 || method == 1) {
            VpnPrefs.prefs.edit()
                .putBoolean("bind_pending", true)
                .putString("bind_pending_method", if (method == 0) "Telegram" else "VK")
                .putLong("bind_pending_started_at", System.currentTimeMillis())
                .apply()
            BindStateHolder.setPending(true)
            BindStateHolder.setPendingMethod(if (method == 0) "Telegram" else "VK")
            BindStateHolder.setStatus("Ожидание подтверждения")
        }
        onConnect()
        context.startActivity(
            Intent(context, MainActivity::class.java).apply {
                action = "com.soltanex.NEON_BIND"
                putExtra("neon_bind_action", intArrayOf(18, 20, 21, 19)[method])
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
        )
    }
}

/** Kind 29 opens the app picker of the split tunnel by setting [state] to [APP_PICKER]. */
class OpenAppPickerAction(private val state: MutableState<String>, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind == 29) state.value = APP_PICKER
    }
}

/** The picker state value that shows [AppPicker]. */
const val APP_PICKER = "apps"

/**
 * The split-tunnel app picker, shown while [status] is [APP_PICKER]: the launchable apps with a
 * check each; "Готово" stores the checked packages in split_tunnel_apps and closes it.
 */
@Composable
fun AppPicker(status: MutableState<String>) {
    if (status.value != APP_PICKER) return
    val context = LocalContext.current
    val apps = remember { mutableStateOf<List<PickApp>>(emptyList()) }
    val selection = remember { mutableStateOf<Any?>(VpnPrefs.splitTunnelApps) }
    LaunchedEffect(Unit) { apps.value = withContext(Dispatchers.IO) { installedApps(context) } }
    Dialog(onDismissRequest = { status.value = "" }) {
        Column(Modifier.background(AppColors.Background, AppShapes.button).padding(16.dp)) {
            Text("Приложения", color = AppColors.textPrimary, style = MaterialTheme.typography.titleLarge)
            val list = apps.value
            // ActionDispatcher's list kind emits one AppPickerRow per app, keyed by package.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) { ActionDispatcher(5, list, selection).invoke(this) }
            Button(
                onClick = {
                    @Suppress("UNCHECKED_CAST")
                    VpnPrefs.prefs.edit().putStringSet("split_tunnel_apps", selection.value as Set<String>).apply()
                    status.value = ""
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
            ) { Text("Готово", color = AppColors.textPrimary) }
        }
    }
}

/** Apps with a launcher entry, other than this one, by label. */
private fun installedApps(context: Context): List<PickApp> {
    val pm = context.packageManager
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    return pm.queryIntentActivities(launcher, 0)
        .filter { it.activityInfo.packageName != context.packageName }
        .distinctBy { it.activityInfo.packageName }
        .map { info ->
            val icon = runCatching { info.loadIcon(pm).toBitmap(72, 72).asImageBitmap() }.getOrNull()
            PickApp(info.activityInfo.packageName, info.loadLabel(pm).toString(), icon)
        }
        .sortedBy { it.label.lowercase() }
}
