/*
 * Renders one of two column bodies, chosen by a variant number fixed at construction: a card that
 * waits for confirmation with an outlined button, or a scrollable platform selector followed by a
 * connect button. The two public constructors pack their different arguments into the shared first
 * and second slots and the click action, and invoke casts them back by variant, so each slot's
 * type must stay paired with its variant number. In the selector, every row reads the shared
 * selection state to decide its highlight, and a row click hands its id and that state to a
 * dispatcher.
 */
package app.vpn.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.soltanex.callbacks.DeferredDispatcher

/**
 * Column content with two variants:
 *
 * (method, status, onConfirm)
 *   → waiting-for-confirmation card
 *
 * (context, onConnect, selectedPlatform)
 *   → bunker-mode platform selector + connect button
 */
class BindWaitOrBunkerContent private constructor(
    private val variant: Int,
    private val first: Any,
    private val onClick: ClickAction,
    private val second: Any
) : ComposableContent3<ColumnScope> {

    /**
     * Variant 1 stores the context in the first slot and the selection state in the second;
     * invoke's else branch casts them back in that order.
     */
    constructor(context: Context, onConnect: ClickAction, selectedPlatform: MutableState<String>) :
        this(1, context, onConnect, selectedPlatform)

    /**
     * Variant 0 stores method first and status second, so status sits after the click action in
     * the primary constructor's parameter order.
     */
    constructor(method: String, status: String, onConfirm: ClickAction) :
        this(0, method, onConfirm, status)

    @Composable
    override fun invoke(scope: ColumnScope) {
        // Only 0 picks the waiting card; 1, or any other value, takes the selector branch.
        when (variant) {
            0 -> {
                // Both casts hold only because the variant 0 constructor put Strings in both
                // slots; a mismatched pairing would throw ClassCastException during composition.
                val method = first as String
                val status = second as String
                Text(
                    "Ожидание подтверждения",
                    color = AppColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(6.dp))
                // A non-empty method is shown after a prefix; an empty one is replaced by a
                // generic instruction line.
                Text(
                    if (method.length > 0) "Способ: " + method
                    else "Заверши подтверждение во внешнем приложении.",
                    color = AppColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(4.dp))
                // An empty status falls back to the same text as the title, so this line is never
                // blank.
                Text(
                    if (status.isEmpty()) "Ожидание подтверждения" else status,
                    color = AppColors.accent,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(10.dp))
                // The confirm callback is passed to the button unwrapped, while the button's label
                // comes from a shared content lambda.
                OutlinedButton(
                    onClick = onClick,
                    modifier = Modifier.fillMaxWidth(),
                    content = ConfirmCardLambdas.buttonContent
                )
            }
            else -> {
                val context = first as Context
                // The cast is unchecked because of generic erasure, so a MutableState holding a
                // non-String would only fail later, when its value is used as a String.
                @Suppress("UNCHECKED_CAST")
                val selectedPlatform = second as MutableState<String>
                // The remembered scroll state keeps the scroll position across recompositions, and
                // scrolling lets the list and button fit when the sheet is shorter than its
                // content.
                Column(
                    Modifier
                        .padding(horizontal = AppDimens.screenPadding)
                        .padding(bottom = 28.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        "🛡 Бункерный режим",
                        color = AppColors.textPrimary,
                        style = MaterialTheme.typography.headlineSmall
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Резервный канал через публичные видеосервисы — когда обычные серверы заблокированы. Выбери площадку:",
                        color = AppColors.textSecondary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(14.dp))
                    // Each platform entry is split into id, title and description; only the id is
                    // compared with the selection and passed on click.
                    for ((id, title, description) in bunkerPlatforms) {
                        // Reading the state's value here subscribes this content to it, so a
                        // change recomposes every row with its new highlight; rows that share an
                        // id would highlight together.
                        val selected = selectedPlatform.value == id
                        // Modifier order matters: clip comes before background so the fill is
                        // rounded, and clickable comes before the inner 14dp padding so the whole
                        // padded row takes taps, while the 5dp vertical padding stays outside the
                        // tap area.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 5.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(
                                    if (selected) AppColors.selectedBackground
                                    else AppColors.surface.copy(alpha = 0.7f)
                                )
                                .border(
                                    1.dp,
                                    if (selected) AppColors.accent.copy(alpha = 0.6f) else AppColors.border,
                                    RoundedCornerShape(16.dp)
                                )
                                .clickable { DeferredDispatcher(8, id, selectedPlatform)() }
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Radio indicator
                            Box(
                                Modifier
                                    .size(20.dp)
                                    .clip(CircleShape)
                                    .border(2.dp, if (selected) AppColors.accent else AppColors.textMuted, CircleShape),
                                contentAlignment = Alignment.Center
                            ) {
                                // The inner 10dp dot is drawn only for the selected row, centred
                                // in the 20dp ring.
                                if (selected) {
                                    Box(Modifier.size(10.dp).background(AppColors.accent, CircleShape))
                                }
                            }
                            Spacer(Modifier.width(12.dp))
                            // Weight 1 gives the text column all the width left after the ring and
                            // spacer, so long descriptions wrap instead of pushing the row wider.
                            Column(Modifier.weight(1f)) {
                                Text(
                                    title,
                                    color = AppColors.textPrimary,
                                    style = MaterialTheme.typography.titleSmall
                                )
                                Text(
                                    description,
                                    color = AppColors.textSecondary,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // The connect callback is wrapped together with the context rather than passed
                    // directly. The transparent container and zero content padding leave the
                    // button's look entirely to the shared content lambda.
                    Button(
                        onClick = ContextCallbackAction(context, onClick, 4),
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = AppShapes.button,
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                        contentPadding = PaddingValues(),
                        content = BunkerSheetLambdas.connectButtonContent
                    )
                    Spacer(Modifier.height(6.dp))
                    // A centred footer note follows the button, across the full width.
                    Text(
                        "VK-площадка может попросить вход через VK при первом подключении.",
                        modifier = Modifier.fillMaxWidth(),
                        color = AppColors.textMuted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}
