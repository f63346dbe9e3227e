package ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import app.state.ShapeState
import app.view.ContainerLambda
import app.view.ContentPadding
import app.view.ProgressCallback
import app.view.TextTransform

/** Extracted content lambda of a @Composable function — (Composer, Int) -> Unit. */
internal class TextFieldLambda(private val value: String, private val innerField: Function2<Any, Int, Any>, private val transform: TextTransform, private val label: Function2<Any, Int, Any>, private val enabled: Boolean, private val singleLine: Boolean, private val shapeState: ShapeState, private val padding: ContentPadding, private val progressCallback: ProgressCallback, private val container: ContainerLambda, private val changed: Int, private val defaults: Int) : (Composer, Int) -> Unit {
    /**
     * Incoming flags are ignored. Only changed gets the force bit; defaults is passed without it,
     * so the record of which arguments took their defaults stays as first captured.
     */
    override operator fun invoke(composer: Composer, flags: Int) {
        val updatedChanged = updateChangedFlags(changed or 1)
        val updatedChanged2 = updateChangedFlags(defaults)
        IconHelper.TextFieldImpl(value, innerField, transform, label, enabled, singleLine, shapeState, padding, progressCallback, container, composer, updatedChanged, updatedChanged2)
    }
}
