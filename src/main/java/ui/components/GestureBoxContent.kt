/*
 * Emits a box layout node whose modifier carries a graphics layer driven by an animated float
 * state, then composes styled content inside it. The layer block lives in the composer's
 * remembered slot. The node's measure policy, locals, key hash and modifier are set through an
 * Updater before the content runs.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ui.components

import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.materialize
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle

/** Extracted content lambda of a @Composable function. */
@OptIn(InternalComposeApi::class, ExperimentalComposeUiApi::class)
internal class GestureBoxContent(private val animation: State<Float>, private val color: Long, private val style: TextStyle, private val content: Function2<Any, Int, Any>) : (Modifier, Composer, Int) -> Unit {
    override fun invoke(modifier: Modifier, composer: Composer, changed: Int) {
        var dirty = changed
        // When the caller left the modifier bits unset, composer.changed fills them with 4 for
        // changed or 2 for unchanged.
        if ((dirty and 6) == 0) dirty = dirty or (if (composer.changed(modifier)) 4 else 2)
        // This skips only when the masked flags equal 18 and the composer is skipping. An incoming
        // 18 passes the check, while 2 or 4 on their own never do.
        if ((dirty and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            val animationChanged = composer.changed(animation)
            var layerBlock = composer.rememberedValue()
            // The block is rebuilt when the animation state object changes, or on first
            // composition when the slot still holds Composer.Empty.
            if (animationChanged || layerBlock == Composer.Empty) {
                layerBlock = LayerBlock(25, animation)
                composer.updateRememberedValue(layerBlock)
            }
            @Suppress("UNCHECKED_CAST")
            val layered = modifier.graphicsLayer(layerBlock as GraphicsLayerScope.() -> Unit)
            // Box node with top-start alignment
            val measurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            val keyHash = composer.compoundKeyHash
            val localMap = composer.currentCompositionLocalMap
            val materialized = composer.materialize(layered)
            val factory = ComposeUiNode.Constructor
            composer.startReusableNode()
            // When inserting, a new node is built from the factory; on recomposition the existing
            // node is reused before the updater sets its properties.
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(measurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            updater.set(keyHash, ComposeUiNode.SetCompositeKeyHash)
            updater.set(materialized, ComposeUiNode.SetModifier)
            IconHelper.withStyle(color, style, content, composer, 0)
            composer.endNode()
        }
    }
}
