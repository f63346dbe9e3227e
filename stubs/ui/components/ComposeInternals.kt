// Stand-ins for the Compose, material3 and kotlinx.coroutines internals that the compiled
// fragments in ui.components call (the libraries keep them internal): each does the plain work its
// caller shows, through public API.
package ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.AnchoredDragScope
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

/** Runs the composable [body] in [composer], the way a compiled composable call does. */
@Suppress("UNCHECKED_CAST")
internal fun runComposable(composer: Composer, changed: Int, body: @Composable () -> Unit) {
    (body as (Composer, Int) -> Unit)(composer, changed)
}

internal object IconHelper {
    /** Runs [content] with [color] as the content colour and [style] merged into the text style. */
    fun withStyle(color: Long, style: TextStyle, content: Function2<Any, Int, Any>, composer: Composer, changed: Int) {
        runComposable(composer, changed) {
            CompositionLocalProvider(
                LocalContentColor provides Color(color.toULong()),
                LocalTextStyle provides LocalTextStyle.current.merge(style),
            ) {
                content(currentComposer, 0)
            }
        }
    }

    /** The decoration of a filled text field around [innerField]. */
    @OptIn(ExperimentalMaterial3Api::class)
    fun TextFieldImpl(
        value: String,
        innerField: Function2<Any, Int, Any>,
        transform: VisualTransformation,
        label: Function2<Any, Int, Any>,
        enabled: Boolean,
        singleLine: Boolean,
        interactionSource: InteractionSource,
        padding: PaddingValues,
        colors: TextFieldColors,
        container: Function2<Any, Int, Any>,
        composer: Composer,
        changed: Int,
        defaults: Int,
    ) {
        runComposable(composer, changed) {
            TextFieldDefaults.DecorationBox(
                value = value,
                innerTextField = { innerField(currentComposer, 0) },
                enabled = enabled,
                singleLine = singleLine,
                visualTransformation = transform,
                interactionSource = interactionSource,
                label = { label(currentComposer, 0) },
                colors = colors,
                contentPadding = padding,
                container = { container(currentComposer, 0) },
            )
        }
    }
}

/** Settings a content-colour helper is handed; none are read. */
internal class CachedConfig

internal object ComposeHelpers {
    /** Runs [content] with [color] as the content colour. */
    fun withColor(changed: Int, color: Long, composer: Composer, config: CachedConfig, content: Function2<Any, Int, Any>) {
        runComposable(composer, changed) {
            CompositionLocalProvider(LocalContentColor provides Color(color.toULong())) {
                content(currentComposer, 0)
            }
        }
    }
}

/** Phases of a text field's label and placeholder animation. */
internal enum class FieldPhase { Focused, UnfocusedEmpty, UnfocusedNotEmpty }

/** Graphics layer whose alpha follows [animation]; kind 25 is the one in use. */
internal class LayerBlock(val kind: Int, val animation: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(scope: GraphicsLayerScope) {
        scope.alpha = animation.value
    }
}

/** Cancels the scope of a flow operator once its child is done. */
internal class ChainCancellationException : CancellationException("Child of the scoped flow was cancelled")

internal object ThreadContexts {
    /** How many elements [context] holds. */
    fun elementCount(context: CoroutineContext): Any = context.fold(0) { count, _ -> count + 1 }
}

internal object UnsafeFlowHelper {
    /** Runs [block] with [value] in [context]. */
    suspend fun runInContext(context: CoroutineContext, value: Any, countOrElement: Any?, block: suspend (Any) -> Unit) {
        withContext(context) { block(value) }
    }
}

/** An animation played frame by frame: start and play time, pause flag and its owner's state. */
internal class ScrollCoordinator(
    val owner: Owner,
    val isPaused: State<Any?>,
    val startTime: MutableLongState,
    val playTime: MutableLongState,
    private val onFrame: (Long, Boolean) -> Unit,
) {
    /** The state the animation runs for; [running] is true once it started. */
    class Owner(val running: MutableState<Any?>)

    fun onPlayTime(playTime: Long, scaleToEnd: Boolean) {
        onFrame(playTime, scaleToEnd)
    }
}

/** Animation step of an anchored drag: drags to each value and remembers it in [previous]. */
@OptIn(ExperimentalFoundationApi::class)
internal class AnimationStepBlock(val kind: Int, val scope: AnchoredDragScope, val previous: Ref.FloatRef) : (Float, Float) -> Unit {
    override fun invoke(value: Float, velocity: Float) {
        scope.dragTo(value, velocity)
        previous.element = value
    }
}
