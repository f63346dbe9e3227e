package app.view

import android.content.Context
import android.view.MotionEvent
import android.view.View

/**
 * A view that replays its last hover event after layout, so content that moved under a resting
 * pointer sees the hover.
 */
open class HoverAwareView(context: Context) : View(context) {
    /** The last pointer event the view handled. */
    var lastEvent: MotionEvent? = null
    var lastHoverTime = 0L

    /** Sends the last hover event through the view again. */
    val hoverRunnable = Runnable {
        lastEvent?.let { dispatchGenericMotionEvent(it) }
    }

    companion object {
        /** Whether the pointer hovers over [view]. */
        @JvmStatic
        fun computeState(view: HoverAwareView): Any? = view.isHovered
    }
}
