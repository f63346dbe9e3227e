package app.soltanex.state

import B.d_2
import B.e_2
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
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
        owner: t5.d_2,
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
                if (interaction is d_2) {
                    active.add(interaction)
                } else if (interaction is e_2) {
                    // Removes the item referred to by a, not the end interaction itself. Removing
                    // an absent item leaves the list unchanged.
                    active.remove(interaction.a)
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
                val instance = receiver as N.a_2
                if (interaction is PressInteraction.Press) {
                    var container = instance.h
                    // Created on the first press only, then cached in h for later presses.
                    if (container == null) {
                        container = N.A_2.a(instance.g)
                        instance.h = container
                    }
                    val hostView = container.a(instance)
                    hostView.b(
                        interaction,
                        instance.c,
                        instance.k,
                        instance.l,
                        (instance.e.value as k0.x_2).a,
                        (instance.f.value as N.h_2).d,
                        instance.x,
                    )
                    // Kept in i so Release and Cancel reach the same view. While i is null those
                    // branches do nothing.
                    instance.i.value = hostView
                } else if (interaction is PressInteraction.Release) {
                    (instance.i.value as N.t_2?)?.d()
                } else if (interaction is PressInteraction.Cancel) {
                    (instance.i.value as N.t_2?)?.d()
                } else {
                    instance.b.e(interaction, argument as CoroutineScope)
                }
            }
            3 -> {
                val interaction = value as Interaction
                val node = receiver as N.w_2
                if (interaction is PressInteraction) {
                    if (node.G) {
                        node.L0(interaction)
                    } else {
                        node.H.a(interaction)
                    }
                } else {
                    var stateLayer = node.D
                    // Built once, on the first non-press interaction. C0.f_2.m runs only then,
                    // before the layer is stored in D.
                    if (stateLayer == null) {
                        stateLayer = D.t_2(node.C, node.z)
                        C0.f_2.m(node)
                        node.D = stateLayer
                    }
                    stateLayer.e(interaction, argument as CoroutineScope)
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
                val node = argument as O.t1_2
                // A is written, and C0.f_2.n is called, only when the pressed flag actually
                // changes.
                if (node.A != pressed) {
                    node.A = pressed
                    C0.f_2.n(node)
                }
            }
            // Пропускает дальше только значения, отличные от предыдущего.
            5 -> {
                val previous = receiver as Ref.ObjectRef<Any?>
                // While previous still holds u5.c_2.b, any value passes, even null. After that a
                // value passes only when it is not equal (==) to the last one passed.
                if (previous.element === u5.c_2.b || previous.element != value) {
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
                    // Throwing u5.a_2 with this collector ends collection after the first match.
                    throw u5.a_2(this)
                }
            }
        }
    }
}
