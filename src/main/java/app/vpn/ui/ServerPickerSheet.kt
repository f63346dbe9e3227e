/*
 * Draws a scrolling server picker: an auto-select row, then one row per server under country
 * headers, then a notice if the list is empty. Each row calls onSelect with an auto flag, an id
 * and a name. The auto row passes (true, "", ""). A server row passes false with its id and name,
 * then stores the server in selectedServer. A server row shows as selected only when auto-select
 * is off and its id equals selectedId.
 */
package app.vpn.ui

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ServerPickerSheet(
    servers:        List<ServerItem>,
    selectedId:     String,
    autoSelect:     Boolean,
    latencies:      MutableState<Map<String, Int>>,
    onSelect:       (Boolean, String, String) -> Unit,
    selectedServer: MutableState<ServerItem?>
) {
    Column(
        modifier            = Modifier
            .padding(horizontal = AppDimens.horizontalPadding)
            .padding(bottom = 26.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Сервер", color = AppColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(12.dp))

        // AUTO row
        ServerRow(
            title    = "Автовыбор",
            subtitle = "перебор лучшей цепочки — рекомендуется",
            selected = autoSelect,
            onClick  = { onSelect(true, "", "") },
        )

        // Server list, grouped under a header whenever the country changes
        var lastCountry = ""
        // A header is printed only when the country differs from the previous server's, so the
        // list must be grouped by country. For example, countries A, B, A give three headers.
        servers.forEach { server ->
            if (server.country != lastCountry) {
                lastCountry = server.country
                Text(server.country, modifier = Modifier.padding(top = 12.dp, bottom = 2.dp), color = AppColors.textSecondary, style = MaterialTheme.typography.labelSmall)
            }
            ServerRow(
                title    = server.name,
                subtitle = "",
                selected = !autoSelect && selectedId == server.id,
                latency  = latencies.value[server.id],
                hasNote  = server.note.isNotEmpty(),
                onClick  = { onSelect(false, server.id, server.name); selectedServer.value = server },
            )
        }

        // The auto row is still shown above this notice.
        if (servers.isEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text("Список серверов появится после обновления конфигурации (первое подключение).", color = AppColors.textMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
