/*
 * Calls IconHelper.TextFieldImpl again with every captured argument and the composer it is given.
 * changed gets bit 0 set before updateChangedFlags, while defaults goes through updateChangedFlags
 * unchanged. The flags argument of invoke is not used.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextFieldColors
import androidx.compose.ui.text.input.VisualTransformation

/** Extracted content lambda of a @Composable function — (Composer, Int) -> Unit. */
internal class TextFieldLambda(private val value: String, private val innerField: Function2<Any, Int, Any>, private val transform: VisualTransformation, private val label: Function2<Any, Int, Any>, private val enabled: Boolean, private val singleLine: Boolean, private val shapeState: InteractionSource, private val padding: PaddingValues, private val progressCallback: TextFieldColors, private val container: Function2<Any, Int, Any>, private val changed: Int, private val defaults: Int) : (Composer, Int) -> Unit {
    override operator fun invoke(composer: Composer, flags: Int) {
        // Setting bit 0 marks the replayed call as forced. For example, changed 6 becomes 7 before
        // the update.
        val updatedChanged = updateChangedFlags(changed or 1)
        val updatedChanged2 = updateChangedFlags(defaults)
        IconHelper.TextFieldImpl(value, innerField, transform, label, enabled, singleLine, shapeState, padding, progressCallback, container, composer, updatedChanged, updatedChanged2)
    }
}
