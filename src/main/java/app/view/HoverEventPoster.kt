/*
 * Reacts to hover activity on a HoverAwareView, or returns its computed state.
 */
package app.view

import android.os.SystemClock
import android.view.MotionEvent

class HoverEventPoster(
    val view: HoverAwareView,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            // Only hover enter and move events stamp the time and post the hover runnable. A null
            // event or any other action does nothing.
            0 -> view.lastEvent?.let { ev ->
                when (ev.actionMasked) {
                    MotionEvent.ACTION_HOVER_ENTER,
                    MotionEvent.ACTION_HOVER_MOVE,
                    -> {
                        view.lastHoverTime = SystemClock.uptimeMillis()
                        view.post(view.hoverRunnable)
                    }
                }
            }
            else -> return HoverAwareView.computeState(view)
        }
        return Unit
    }
}
