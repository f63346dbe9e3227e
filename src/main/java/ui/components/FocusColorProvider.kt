/*
 * Returns the animation spec for one FieldPhase transition segment. Focused to UnfocusedEmpty gets
 * a 67 ms linear tween. UnfocusedEmpty to Focused, and UnfocusedNotEmpty to UnfocusedEmpty, get an
 * 83 ms linear tween after a 67 ms delay. Every other pair gets a default spring. One shared
 * instance is exposed.
 */
package ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composer

/** Picks the animation spec for a transition between field phases. */
internal class FocusColorProvider(arity: Int) : (Any, Composer, Int) -> Any {
    override operator fun invoke(segment: Any, composer: Composer, changed: Int): Any {
        val p = composer
        // The group is ended before the single return, so the composer's group stack stays
        // balanced whichever spec is chosen.
        p.startReplaceableGroup(-1154662212)
        val s = segment as Transition.Segment<FieldPhase>
        val spec: Any = when {
            s.contains(FieldPhase.Focused, FieldPhase.UnfocusedEmpty) ->
                tween<Float>(67, 0, LinearEasing)
            s.contains(FieldPhase.UnfocusedEmpty, FieldPhase.Focused) ||
            s.contains(FieldPhase.UnfocusedNotEmpty, FieldPhase.UnfocusedEmpty) ->
                TweenSpec<Float>(83, 67, LinearEasing)
            else -> spring<Float>()
        }
        p.endReplaceableGroup()
        return spec
    }

    /** Whether the segment runs from [initial] to [target]. */
    private fun Transition.Segment<FieldPhase>.contains(initial: FieldPhase, target: FieldPhase) =
        initial isTransitioningTo target

    companion object {
        @JvmField
        val instance = FocusColorProvider(3)
    }
}
