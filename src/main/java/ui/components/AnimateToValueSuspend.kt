/*
 * Animates an anchored draggable state from its current offset to the target anchor's position
 * inside the given drag scope. snapThreshold is passed to animate as the initial velocity. Each
 * frame goes to an AnimationStepBlock, which gets a float reference seeded with the start value.
 */
package ui.components

import androidx.compose.animation.core.animate
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.AnchoredDragScope
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import kotlin.jvm.internal.Ref

/** Suspend block that animates from the current offset to the position of the target. */
@OptIn(ExperimentalFoundationApi::class)
internal class AnimateToValueSuspend(
    private val profile: AnchoredDraggableState<*>,
    private val snapThreshold: Float,
) {
    suspend operator fun invoke(scope: AnchoredDragScope, positions: DraggableAnchors<Any?>, target: Any?) {
        val targetPosition = positions.positionOf(target)
        // The anchors return NaN for a target they have no position for, so the call ends without
        // animating.
        if (targetPosition.isNaN()) return
        val previous = Ref.FloatRef()
        // a NaN offset starts from 0
        val from = if (profile.offset.isNaN()) 0f else profile.offset
        previous.element = from
        animate(from, targetPosition, snapThreshold, profile.snapAnimationSpec, AnimationStepBlock(9, scope, previous))
    }
}
