package ui.components

import androidx.compose.runtime.Composer

/** Picks the animation spec for a transition between field phases. */
internal class FocusColorProvider(arity: Int) : (Any, Composer, Int) -> Any {
    override operator fun invoke(segment: Any, composer: Composer, changed: Int): Any {
        val p = composer
        // Must pair with endReplaceableGroup below on every path; the when has no early exit.
        p.startReplaceableGroup(-1154662212)
        val s = segment as TextFieldStateSet
        // The three listed phase pairs get tweens; every other pair falls back to a spring spec.
        val spec: Any = when {
            s.contains(FieldPhase.Focused, FieldPhase.UnfocusedEmpty) ->
                AnimationHelper.tweenSpec(67, 2, Easings.DEFAULT)
            s.contains(FieldPhase.UnfocusedEmpty, FieldPhase.Focused) ||
            s.contains(FieldPhase.UnfocusedNotEmpty, FieldPhase.UnfocusedEmpty) ->
                DelayedTween(83, 67, Easings.DEFAULT)
            else -> AnimationHelper.springSpec(0f, 0f, null, 7)
        }
        p.endReplaceableGroup()
        return spec
    }

    companion object {
        @JvmField
        val instance = FocusColorProvider(3)
    }
}
