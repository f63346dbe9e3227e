package ui.layout

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import app.state.ShapeState
import app.view.OutlineShape
import app.view.ProgressCallback

// Restart lambda that calls the composable again with its captured arguments.
internal class RecomposeWithParams(
    private val content: (Boolean, ShapeState, Modifier, ProgressCallback, OutlineShape, Float, Float, Composer, Int, Int) -> Unit,
    private val enabled: Boolean,
    private val shapeState: ShapeState,
    private val modifier: Modifier,
    private val progressCallback: ProgressCallback,
    private val outline: OutlineShape,
    private val firstWidth: Float,
    private val secondWidth: Float,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {

    /**
     * The incoming flags are ignored; the restart always reuses the captured changed and defaults
     * values, so the call sees the same arguments it had originally.
     */
    override operator fun invoke(composer: Composer, flags: Int) {
        // Setting the lowest bit forces the restarted call to run its body instead of skipping.
        val updatedChanged = updateChangedFlags(changed or 1)
        content(enabled, shapeState, modifier, progressCallback, outline, firstWidth, secondWidth, composer, updatedChanged, defaults)
    }
}
