// Stand-ins for the library internals that ListStateCollector kinds 2 to 6 reach (material ripple
// and material3 switch nodes, kotlinx.coroutines flow markers), which no served package exposes.
package app.soltanex.state

import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.unit.Constraints
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** A ripple drawn by a platform view on behalf of [view]'s content. */
class RippleInstance(
    val view: ViewGroup,
    val bounded: Boolean,
    val rippleSize: Long,
    val rippleRadius: Int,
    val color: State<Any?>,
    val rippleAlpha: State<Any?>,
    val onInvalidateRipple: () -> Unit,
) {
    var rippleContainer: RippleContainer? = null
    val rippleHostView: MutableState<Any?> = mutableStateOf(null)
    val stateLayer = StateLayer(bounded) { rippleAlpha.value as RippleAlpha? }
}

/** Hands out the host view that draws a ripple, one per ripple instance. */
class RippleContainer(val view: ViewGroup) {
    private val hosts = HashMap<RippleInstance, RippleHostView>()

    fun hostViewFor(instance: RippleInstance): RippleHostView =
        hosts.getOrPut(instance) { RippleHostView(view).also { view.addView(it) } }
}

/** The platform view a pressed ripple is drawn in. */
class RippleHostView(parent: ViewGroup) : View(parent.context) {
    var press: PressInteraction.Press? = null
        private set
    private var onInvalidate: () -> Unit = {}

    fun addRipple(press: PressInteraction.Press, bounded: Boolean, size: Long, radius: Int, color: ULong, alpha: Float, onInvalidate: () -> Unit) {
        this.press = press
        this.onInvalidate = onInvalidate
        isPressed = true
        onInvalidate()
    }

    fun removeRipple() {
        press = null
        isPressed = false
        onInvalidate()
    }
}

/** Tracks the hover, focus and drag interactions a ripple's state layer shows; the last one wins. */
class StateLayer(val bounded: Boolean, val rippleAlpha: () -> RippleAlpha?) {
    val interactions = mutableListOf<Interaction>()

    fun handleInteraction(interaction: Interaction, scope: CoroutineScope) {
        interactions.add(interaction)
    }
}

/** Modifier node of a ripple: presses wait in [pendingInteractions] until the node has a size. */
open class RippleNode(val bounded: Boolean, val rippleAlpha: () -> RippleAlpha?) : Modifier.Node(), DrawModifierNode {
    var hasValidSize = false
    val pendingInteractions = mutableListOf<PressInteraction>()
    var stateLayer: StateLayer? = null
    val presses = mutableListOf<PressInteraction.Press>()

    fun handlePressInteraction(interaction: PressInteraction) {
        when (interaction) {
            is PressInteraction.Press -> presses.add(interaction)
            is PressInteraction.Release -> presses.remove(interaction.press)
            is PressInteraction.Cancel -> presses.remove(interaction.press)
        }
    }

    override fun ContentDrawScope.draw() {
        drawContent()
    }
}

/** Modifier node of a switch thumb; it is measured again when [isPressed] changes. */
class ThumbNode : Modifier.Node(), LayoutModifierNode {
    var isPressed = false

    override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
        val placeable = measurable.measure(constraints)
        return layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }
}

/** Marks a distinct-values collector that has passed nothing on yet. */
object NoValue

/** Thrown by a collector to stop the flow once it has what it needs. */
class AbortFlowException(val owner: FlowCollector<*>) : CancellationException("Flow was aborted, no more elements needed")
