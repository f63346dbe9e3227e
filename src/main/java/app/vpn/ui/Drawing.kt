package app.vpn.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** The round base of the small icons: a ring of [color] filling [size], stroke 10% of it. */
fun DrawScope.drawIconBase(color: Color, size: Float) {
    val stroke = size * 0.10f
    drawCircle(color, radius = (size - stroke) / 2f, center = center, style = Stroke(width = stroke))
}

/**
 * An arc of [sweep] (0 to 1 of a full turn) from 12 o'clock, clockwise, of [radius] around the
 * centre, painted with [brush] in a round-capped stroke of [strokeWidth].
 */
fun drawStroke(scope: DrawScope, sweep: Float, brush: Brush, strokeWidth: Float, radius: Float) {
    scope.drawArc(
        brush = brush,
        startAngle = -90f,
        sweepAngle = 360f * sweep.coerceIn(0f, 1f),
        useCenter = false,
        topLeft = Offset(scope.center.x - radius, scope.center.y - radius),
        size = Size(radius * 2f, radius * 2f),
        style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
    )
}
