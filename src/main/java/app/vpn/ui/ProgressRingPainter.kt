/*
 * Supplies a Compose draw lambda that paints a progress ring whose stroke width is 15% of the
 * canvas's smaller side.
 */
package app.vpn.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

class ProgressRingPainter(
    val progress: Float,
    val brush: Brush,
) : (DrawScope) -> Unit {
    override fun invoke(receiver: DrawScope) {
        val scope = receiver
        // Stroke width scales with the canvas size
        val strokeWidth = scope.size.minDimension * 0.15f
        scope.drawProgressRing(progress, brush, strokeWidth = strokeWidth)
    }
}

/** Draws [progress] (0 to 1) of a ring clockwise from the top, kept inside the canvas. */
internal fun DrawScope.drawProgressRing(progress: Float, brush: Brush, strokeWidth: Float) {
    // A stroke is centred on its path, so insetting by half the width on every side keeps its
    // outer edge on the canvas.
    val inset = strokeWidth / 2
    // Progress 0.25 sweeps 90 degrees and ends at 3 o'clock; values outside 0 to 1 are not
    // clamped.
    drawArc(
        brush = brush,
        startAngle = -90f,
        sweepAngle = 360f * progress,
        useCenter = false,
        topLeft = Offset(inset, inset),
        size = Size(size.width - strokeWidth, size.height - strokeWidth),
        style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
    )
}
