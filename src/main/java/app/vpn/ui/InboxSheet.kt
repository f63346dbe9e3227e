/*
 * Shows the server inbox in a sheet and the head of the popup queue as a dialog. InboxSheet starts
 * one fetch on IO when it enters composition and renders InboxManager.inboxMessages, so it redraws
 * when the manager updates that state, not from the fetch's return value. The ids of expanded
 * messages live in a local set state handed to ActionRunner. InboxPopup draws from popupQueue, so
 * its dialog stays for as long as the same message is at the head.
 */
package app.vpn.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.soltanex.callbacks.ActionDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The inbox: messages fetched on open, newest state first. Tapping a message opens or closes it;
 * opening a new one marks it read (ActionRunner 1).
 */
@Composable
fun InboxSheet() {
    val context = LocalContext.current
    // Typed as MutableState<Any> but holding a Set<Int> of open message ids; readers cast it back
    // to a set.
    val expanded: MutableState<Any> = remember { mutableStateOf(emptySet<Int>()) }
    // Keyed on Unit, the effect runs once per entry into composition. runCatching swallows fetch
    // failures, leaving whatever inboxMessages already held.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { runCatching { InboxManager.fetchInbox(context) } } }
    Column(Modifier.fillMaxWidth().padding(horizontal = AppDimens.horizontalPadding)) {
        Text("Сообщения", color = AppColors.textPrimary, style = MaterialTheme.typography.headlineSmall)
        val messages = InboxManager.inboxMessages.value
        // The hint also shows before the first fetch has filled the list.
        if (messages.isEmpty()) settingsText("Сообщений нет.")
        messages.forEach { m ->
            val open = (expanded.value as Set<*>).contains(m.id)
            // The click handler is remembered per message id, so each row keeps its own handler
            // across recompositions.
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .background(AppColors.surface, AppShapes.button)
                    .clickable(onClick = remember(m.id) { ActionRunner(m, context, expanded, 1) })
                    .padding(12.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A dot after the title marks messages whose state is still "new".
                    Text(
                        m.title + if (m.state == "new") " •" else "",
                        modifier = Modifier.weight(1f),
                        color = AppColors.textPrimary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // A closed message shows the down chevron (MultiLambda 1).
                    val chevron = remember { MultiLambda(1) }
                    // Only a closed message draws the chevron; an open one shows no icon.
                    if (!open) Canvas(Modifier.size(16.dp)) { chevron(this) }
                }
                if (open) {
                    Spacer(Modifier.height(6.dp))
                    Text(m.body, color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                    val url = m.url
                    // A null or empty url draws no link; the link text falls back to the url when
                    // there is no label.
                    if (!url.isNullOrEmpty()) {
                        Text(
                            m.urlLabel ?: url,
                            modifier = Modifier.padding(top = 6.dp).clickable {
                                // runCatching keeps the sheet alive when no app can open the
                                // address or the launch throws.
                                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                            },
                            color = AppColors.accent,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The first queued popup message as a dialog. Its buttons report through ActionDispatcher 3: OK
 * reads it; the second button snoozes or dismisses it, as the message's buttons say.
 */
@Composable
fun InboxPopup() {
    val context = LocalContext.current
    // With an empty queue nothing is drawn.
    val m = InboxManager.popupQueue.value.firstOrNull() ?: return
    // The dispatcher is remembered per message id, so a new head message gets a fresh one.
    val report = remember(m.id) { ActionDispatcher(3, m, context) }
    // Any buttons value other than these two leaves no second button, because dismissButton gets
    // null.
    val second = when (m.buttons) {
        "ok_snooze" -> "Напомнить позже"
        "ok_dismiss" -> "Больше не показывать"
        else -> null
    }
    // Tapping outside or pressing back reports the same as OK, with false; only the second button
    // reports true.
    AlertDialog(
        onDismissRequest = { report(false) },
        title = { Text(m.title) },
        text = { Text(m.body) },
        confirmButton = { TextButton(onClick = { report(false) }) { Text("OK") } },
        dismissButton = second?.let { label -> { TextButton(onClick = { report(true) }) { Text(label) } } },
    )
}
