/*
 * Acts as one of two callbacks, chosen by the constructor. Kind 0 scales an Offset into a
 * MutableState, and kind 1 turns frame times into a ScrollCoordinator play time. Both constructors
 * fill the same three fields, so the casts in invoke depend on kind matching target's type.
 */
package ui.components

import androidx.compose.ui.geometry.Offset
import androidx.compose.runtime.MutableState

/** Function1 shared by two callers; [kind] selects the behaviour. */
internal class DragOffsetLambda : (Any) -> Any {
    private var kind: Int = 0
    private var scale: Float = 0f
    private var target: Any? = null

    constructor(scale: Float, target: MutableState<Offset>) {
        this.kind = 0; this.scale = scale; this.target = target
    }

    constructor(target: ScrollCoordinator, scale: Float) {
        this.kind = 1; this.target = target; this.scale = scale
    }

    override fun invoke(arg: Any): Any {
        when (kind) {
            // scales the incoming offset and stores it when it differs
            0 -> {
                val o = arg as Offset
                val rx = o.x * scale; val ry = o.y * scale
                @Suppress("UNCHECKED_CAST")
                val h = target as MutableState<Offset>
                // This writes only on a real difference. For example, scale 2 and Offset(3, 4)
                // store Offset(6, 8) unless that value is already held.
                if (h.value.x != rx || h.value.y != ry) h.value = Offset(rx, ry)
                return Unit
            }
            // frame callback: advances the coordinator's play time
            else -> {
                val frameTime = (arg as Number).toLong()
                val coordinator = target as ScrollCoordinator
                val paused = coordinator.isPaused
                val startTime = coordinator.startTime
                if (paused.value as Boolean) return Unit
                // Long.MIN_VALUE marks an unset start. The first unpaused frame becomes the start
                // and flips the owner's running state to true.
                if (startTime.longValue == Long.MIN_VALUE) {
                    startTime.longValue = frameTime
                    @Suppress("UNCHECKED_CAST")
                    (coordinator.owner.running as MutableState<Boolean>).value = true
                }
                var elapsed = frameTime - startTime.longValue
                val factor = scale
                if (factor != 0f) {
                    // Elapsed time is divided by scale and rounded, so 100 elapsed at scale 0.5
                    // gives 200. At scale 0 the raw time is kept, and onPlayTime receives true.
                    val scaled = elapsed.toDouble() / factor
                    if (scaled.isNaN()) throw IllegalArgumentException("Cannot round NaN value.")
                    elapsed = Math.round(scaled)
                }
                coordinator.playTime.longValue = elapsed
                coordinator.onPlayTime(elapsed, factor == 0f)
                return Unit
            }
        }
    }
}
