package app.vpn.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Canvas draw callback: draws via [drawStroke] with 17% of the canvas's smaller side
 * and 85% of [size].
 */
class CanvasDrawAction(
    private val innerRadius: Float,
    private val accentColor: Brush,
    private val size: Float
) : ValueChangeAction {

    override fun invoke(p1: DrawScope): Any {
        // For a 200 by 300 canvas the stroke width is 200 × 0.17 = 34.
        val canvasSize = p1.size.minDimension * 0.17f
        // For example, size 100 gives radius 85.
        val radius = size * 0.85f
        drawStroke(p1, innerRadius, accentColor, strokeWidth = canvasSize, radius = radius)
        // ValueChangeAction returns Any, so Unit is returned explicitly.
        return Unit
    }
}
