/*
 * Keeps one set of arguments for a ten-parameter composable function value and replays them when
 * invoked with a composer. changed gains bit 0 and goes through updateChangedFlags, whereas
 * defaults is passed unchanged. The flags argument of invoke is not used.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ui.layout

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.material3.TextFieldColors
import androidx.compose.ui.graphics.Shape

// Restart lambda that calls the composable again with its captured arguments.
internal class RecomposeWithParams(
    private val content: (Boolean, InteractionSource, Modifier, TextFieldColors, Shape, Float, Float, Composer, Int, Int) -> Unit,
    private val enabled: Boolean,
    private val shapeState: InteractionSource,
    private val modifier: Modifier,
    private val progressCallback: TextFieldColors,
    private val outline: Shape,
    private val firstWidth: Float,
    private val secondWidth: Float,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer, Int, Unit> {

    override operator fun invoke(composer: Composer, flags: Int) {
        val updatedChanged = updateChangedFlags(changed or 1)
        // The order must match the content signature: firstWidth comes before secondWidth, and the
        // composer comes before the two flag ints.
        content(enabled, shapeState, modifier, progressCallback, outline, firstWidth, secondWidth, composer, updatedChanged, defaults)
    }
}
