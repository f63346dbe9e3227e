/*
 * Renders one of two card bodies inside a caller's ColumnScope, chosen by kind. The first is an
 * expandable question row whose answer shows only while a Boolean state is true. The second is a
 * support form with a message field, a logs switch and a send button. Both public constructors
 * pack their arguments into the same five untyped fields in different orders, and invoke casts
 * them back, so each field's runtime type depends on kind. Callbacks are remembered in composition
 * so the same instances survive recompositions.
 */
package app.vpn.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The field names do not match their contents. For kind 0, state is the expanded Boolean, payload
 * the answer, secondary the title and checkedState the subtitle. For kind 1, state is the message
 * String, payload the Context, secondary the open callback and checkedState the switch state. Any
 * new constructor has to stay in step with the casts in invoke.
 */
class ExpandableCardContent private constructor(
    private val kind: Int,
    private val state: MutableState<*>,
    private val payload: Any?,
    private val secondary: Any?,
    private val checkedState: Any?,
) {
    /**
     * Builds the support form (kind 1); message becomes state, so the text field below reads and
     * writes it directly.
     */
    constructor(
        context: Context,
        openTelegram: () -> Unit,
        message: MutableState<String>,
        diagnosticsVisible: MutableState<Boolean>,
    ) : this(1, message, context, openTelegram, diagnosticsVisible)

    /**
     * Builds the expandable item (kind 0); answer, title and subtitle land in payload, secondary
     * and checkedState respectively, and invoke reads them back by cast.
     */
    constructor(
        answer: String,
        title: String,
        subtitle: String,
        expanded: MutableState<Boolean>,
    ) : this(0, expanded, answer, title, subtitle)

    /**
     * The casts to () -> Unit and MutableState<...> are checked only against the raw type, because
     * generic arguments are erased at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(scope: ColumnScope) {
        if (kind == 0) {
            val title = secondary as String
            val subtitle = checkedState as String
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(text = title, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the subtitle all width left after the title and spacer, which
                // pushes the indicator to the row's right edge.
                Text(
                    text = subtitle,
                    modifier = Modifier.weight(1f),
                    color = AppColors.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The indicator shows a dash while expanded and a plus while collapsed; this
                // composable only reads the flag and never changes it.
                Text(
                    text = if (state.value as Boolean) "—" else "+",
                    color = AppColors.accent,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            // Reading state.value here and in the indicator subscribes this scope, so flipping the
            // flag elsewhere recomposes both and shows or hides the answer.
            if (state.value as Boolean) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = payload as String,
                    color = AppColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            val context = payload as Context
            val openTelegram = secondary as () -> Unit
            val diagnosticsVisible = checkedState as MutableState<Boolean>
            Column(
                modifier = Modifier
                    .padding(horizontal = AppDimens.horizontalPadding)
                    .padding(bottom = 30.dp),
            ) {
                Text(
                    text = "Написать в поддержку",
                    color = AppColors.textPrimary,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.height(12.dp))
                // The field shows and edits the same state, so typed text survives recomposition;
                // the setter is remembered without keys, so it is built once and keeps the state
                // instance from the first composition.
                OutlinedTextField(
                    value = state.value as String,
                    onValueChange = remember { ValueSetter(state as MutableState<Any>, 4) },
                    modifier = Modifier.fillMaxWidth().height(140.dp),
                    placeholder = ScreenSlots.messagePlaceholder,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = AppColors.textPrimary,
                        unfocusedTextColor = AppColors.textPrimary,
                        cursorColor = AppColors.Secondary,
                        focusedBorderColor = AppColors.accent,
                        unfocusedBorderColor = AppColors.border,
                    ),
                )
                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "Приложить логи",
                            color = AppColors.textPrimary,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            text = "помогает быстрее найти причину",
                            color = AppColors.textSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // The switch is bound to diagnosticsVisible the same way as the text field,
                    // through a setter remembered once without keys.
                    Switch(
                        checked = diagnosticsVisible.value,
                        onCheckedChange = remember { ValueSetter(diagnosticsVisible as MutableState<Any>, 5) },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = AppColors.textPrimary,
                            checkedTrackColor = AppColors.accent,
                            uncheckedThumbColor = AppColors.textSecondary,
                            uncheckedTrackColor = AppColors.Track,
                        ),
                    )
                }
                Spacer(Modifier.height(16.dp))
                // Keyed on context and openTelegram only, so a new action is built when either
                // changes; the message and switch states are handed over as state objects rather
                // than as snapshots of their values.
                Button(
                    onClick = remember(context, openTelegram) {
                        SupportRequestAction(context, openTelegram, state, diagnosticsVisible)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShapes.button,
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
                    content = ScreenSlots.sendButtonContent,
                )
            }
        }
    }
}
