package app.vpn.ui

class ProgressRingPainter(
    val progress: Float,
    val brush: k0.G_2,
) : g5.c_2 {
    override fun invoke(receiver: Any?): Any? {
        val scope = receiver as m0.d_2
        // Stroke width scales with the canvas size
        val strokeWidth = j0.f_2.b(scope.d()) * 0.15f
        scope.drawProgressRing(progress, brush, strokeWidth = strokeWidth)
        return Unit
    }
}
