package app.vpn.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Canvas draw callback: draws via [drawStroke] with 17% of the canvas's smaller side
 * and 85% of [size].
 */
class CanvasDrawAction(
    private val progress: Float,
    private val brush: Brush,
    private val size: Float
) : (DrawScope) -> Any {

    override fun invoke(scope: DrawScope): Any {
        // For a 200 by 300 canvas the stroke width is 200 × 0.17 = 34.
        val strokeWidth = scope.size.minDimension * 0.17f
        // For example, size 100 gives radius 85.
        val radius = size * 0.85f
        drawStroke(scope, progress, brush, strokeWidth = strokeWidth, radius = radius)
        // The function type returns Any, so Unit is returned explicitly.
        return Unit
    }
}
