/*
 * Fetches the account's device list from the backend and shows it in a Compose sheet where devices
 * can be renamed or blocked. DevicesSheet keeps a counter state, and a LaunchedEffect keyed on it
 * reloads the whole list on the IO dispatcher whenever it changes. DeviceReloadJob bumps that
 * counter after its load, and SyncAndCountJob and DeviceRenameHandler are handed the same counter.
 * loadDevices is the single parser; reloadDevice reuses it and picks one entry by id.
 */
package app.vpn.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The devices of this account (and the friend devices it granted), or null when the backend gives none. */
fun loadDevices(context: Context): List<Device>? {
    // A null answer from requestApi ends the load at null. The query carries this install's device
    // id.
    val raw = ApiClient.requestApi("/api/apk/devices?device=${ApiClient.deviceId(context)}", "") ?: return null
    return try {
        // Any parse error makes the whole result null rather than a partial list. That includes a
        // body without a "devices" array or an entry without an integer "id".
        val array = JSONObject(raw).getJSONArray("devices")
        (0 until array.length()).map {
            array.getJSONObject(it).run {
                // Missing optional fields take defaults: empty name, false flags and 0 GB. For
                // example, {"id":7} becomes Device(7, "", false, 0f, 0f, false).
                Device(
                    id = getInt("id"),
                    name = optString("name", ""),
                    isCurrent = optBoolean("is_current", false),
                    usedGb = optDouble("used_gb", 0.0).toFloat(),
                    limitGb = optDouble("limit_gb", 0.0).toFloat(),
                    blocked = optBoolean("blocked", false),
                )
            }
        }
    } catch (_: Exception) {
        null
    }
}

/** Loads [device] again from the backend, with its current counters; null when it is gone. */
fun reloadDevice(context: Context, device: Device): Device? = loadDevices(context)?.firstOrNull { it.id == device.id }

/** Sends the blocked flag [device] carries to the backend. */
fun syncDevice(context: Context, device: Device): Boolean =
    ApiClient.setDeviceBlocked(ApiClient.deviceId(context), device.id, device.blocked)

/**
 * The devices sheet: each device with its traffic, a rename button and, for the other devices, a
 * switch that blocks or allows it. Every change reloads the list.
 */
@Composable
fun DevicesSheet() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only changes of this value matter; the number itself carries nothing but a reload request.
    val counter = remember { mutableStateOf(0) }
    val devices = remember { mutableStateOf<List<Device>?>(null) }
    val renaming = remember { mutableStateOf<Device?>(null) }
    // Keyed on counter.value, the effect runs once on first composition and relaunches, cancelling
    // any load still running, each time the counter changes. Its result replaces the list even
    // when it is null.
    LaunchedEffect(counter.value) { devices.value = withContext(Dispatchers.IO) { loadDevices(context) } }
    Column(Modifier.fillMaxWidth().padding(horizontal = AppDimens.horizontalPadding)) {
        Text("Устройства", color = AppColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
        val list = devices.value
        // Null covers both a load not yet finished and a failed one, so the hint shows in both
        // cases.
        if (list == null) settingsText("Список устройств появится после привязки к аккаунту.")
        list?.forEach { device ->
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(
                        device.name + if (device.isCurrent) " · это устройство" else "",
                        color = AppColors.textPrimary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Tapping the counters loads them again (DeviceReloadJob).
                    Text(
                        String.format("%.2f из %.2f ГБ", device.usedGb, device.limitGb) + if (device.blocked) " · заблокировано" else "",
                        modifier = Modifier.clickable { scope.launch { DeviceReloadJob(context, device, counter)() } },
                        color = AppColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                TextButton(onClick = { renaming.value = device }) { Text("Имя", color = AppColors.accent) }
                // The current device gets no switch, so it cannot block itself from this sheet.
                if (!device.isCurrent) {
                    // The switch shows allowed as the opposite of blocked. The flipped copy is
                    // what gets sent, and the row only changes after the list reloads.
                    Switch(
                        checked = !device.blocked,
                        onCheckedChange = { allowed -> scope.launch { SyncAndCountJob(context, device.copy(blocked = !allowed), counter).run() } },
                    )
                }
            }
        }
    }
    // The dialog is shown while renaming holds a device. The states are remembered per device, so
    // opening another device starts the field from that device's name.
    renaming.value?.let { device ->
        val name = remember(device) { mutableStateOf(device.name) }
        val rename = remember(device) { DeviceRenameHandler(scope, renaming, context, device, counter) }
        @Suppress("UNCHECKED_CAST")
        val edit = remember(device) { ValueSetter(name as MutableState<Any>, 2) }
        // Dismissing or cancelling clears renaming, which closes the dialog. Saving hands the
        // trimmed name to the rename handler.
        AlertDialog(
            onDismissRequest = { renaming.value = null },
            title = { Text("Имя устройства") },
            text = { OutlinedTextField(value = name.value, onValueChange = edit, singleLine = true) },
            confirmButton = { TextButton(onClick = { rename(name.value.trim()) }) { Text("Сохранить") } },
            dismissButton = { TextButton(onClick = { renaming.value = null }) { Text("Отмена") } },
        )
    }
}
