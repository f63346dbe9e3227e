package app.soltanex.state

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.invalidateDraw
import androidx.compose.ui.node.invalidateMeasurement
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * Сборщик flow с несколькими вариантами поведения; вариант выбирается по [kind].
 */
class ListStateCollector(
    val kind: Int,
    val receiver: Any?,
    val argument: Any?,
) : FlowCollector<Any?> {

    /**
     * Always builds kind 5 (pass only changed values): previous holds the last value passed on,
     * and downstream receives each change.
     */
    constructor(
        owner: Flow<Any?>,
        previous: Ref.ObjectRef<Any?>,
        downstream: FlowCollector<Any?>,
    ) : this(5, previous, downstream)

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        // Each kind expects fixed types for receiver, argument and value. A mismatch fails with
        // ClassCastException at the cast.
        when (kind) {
            // Список активных взаимодействий -> флаг «есть активные».
            0 -> {
                val interaction = value as Interaction
                val active = receiver as ArrayList<Any?>
                if (interaction is FocusInteraction.Focus) {
                    active.add(interaction)
                } else if (interaction is FocusInteraction.Unfocus) {
                    // Removes the focus it ends, not the end interaction itself. Removing
                    // an absent item leaves the list unchanged.
                    active.remove(interaction.focus)
                }
                (argument as MutableState<Boolean>).value = !active.isEmpty()
            }
            // Смена по вертикали анимируется, иначе позиция ставится сразу.
            1 -> {
                val target = value as Offset
                val animatable = receiver as Animatable<Offset, AnimationVector2D>
                // Only a change in y animates. An x-only change, or an unspecified current or
                // target offset, snaps at once. The animation is launched so emit does not wait
                // for it, while snapTo suspends here.
                if (animatable.value.isSpecified && target.isSpecified && animatable.value.y != target.y) {
                    (argument as CoroutineScope).launch { animatable.animateTo(target) }
                } else {
                    animatable.snapTo(target)
                }
            }
            2 -> {
                val interaction = value as Interaction
                val instance = receiver as RippleInstance
                if (interaction is PressInteraction.Press) {
                    var container = instance.rippleContainer
                    // Created on the first press only, then cached for later presses.
                    if (container == null) {
                        container = RippleContainer(instance.view)
                        instance.rippleContainer = container
                    }
                    val hostView = container.hostViewFor(instance)
                    hostView.addRipple(
                        interaction,
                        instance.bounded,
                        instance.rippleSize,
                        instance.rippleRadius,
                        (instance.color.value as Color).value,
                        (instance.rippleAlpha.value as RippleAlpha).pressedAlpha,
                        instance.onInvalidateRipple,
                    )
                    // Kept so Release and Cancel reach the same view. While none is kept those
                    // branches do nothing.
                    instance.rippleHostView.value = hostView
                } else if (interaction is PressInteraction.Release) {
                    (instance.rippleHostView.value as RippleHostView?)?.removeRipple()
                } else if (interaction is PressInteraction.Cancel) {
                    (instance.rippleHostView.value as RippleHostView?)?.removeRipple()
                } else {
                    instance.stateLayer.handleInteraction(interaction, argument as CoroutineScope)
                }
            }
            3 -> {
                val interaction = value as Interaction
                val node = receiver as RippleNode
                if (interaction is PressInteraction) {
                    if (node.hasValidSize) {
                        node.handlePressInteraction(interaction)
                    } else {
                        node.pendingInteractions.add(interaction)
                    }
                } else {
                    var stateLayer = node.stateLayer
                    // Built once, on the first non-press interaction. invalidateDraw runs only then,
                    // before the layer is stored.
                    if (stateLayer == null) {
                        stateLayer = StateLayer(node.bounded, node.rippleAlpha)
                        node.invalidateDraw()
                        node.stateLayer = stateLayer
                    }
                    stateLayer.handleInteraction(interaction, argument as CoroutineScope)
                }
            }
            // Счётчик нажатий -> флаг «нажато».
            4 -> {
                val interaction = value as Interaction
                val pressCount = receiver as Ref.IntRef
                // Press increments; Release and Cancel decrement; other interactions leave the
                // count alone. Example: two presses and one release leave 1, so still pressed.
                when (interaction) {
                    is PressInteraction.Press -> pressCount.element++
                    is PressInteraction.Release -> pressCount.element--
                    is PressInteraction.Cancel -> pressCount.element--
                }
                val pressed = pressCount.element > 0
                val node = argument as ThumbNode
                // isPressed is written, and invalidateMeasurement is called, only when the pressed
                // flag actually changes.
                if (node.isPressed != pressed) {
                    node.isPressed = pressed
                    node.invalidateMeasurement()
                }
            }
            // Пропускает дальше только значения, отличные от предыдущего.
            5 -> {
                val previous = receiver as Ref.ObjectRef<Any?>
                // While previous still holds NoValue, any value passes, even null. After that a
                // value passes only when it is not equal (==) to the last one passed.
                if (previous.element === NoValue || previous.element != value) {
                    previous.element = value
                    (argument as FlowCollector<Any?>).emit(value)
                }
            }
            // Первое значение, подошедшее под условие, запоминается, сбор прерывается.
            else -> {
                val predicate = receiver as suspend (Any?) -> Boolean
                if (predicate(value)) {
                    (argument as Ref.ObjectRef<Any?>).element = value
                    // The match is stored before the throw, so it survives the aborted collection.
                    // Throwing AbortFlowException with this collector ends collection after the
                    // first match.
                    throw AbortFlowException(this)
                }
            }
        }
    }
}
