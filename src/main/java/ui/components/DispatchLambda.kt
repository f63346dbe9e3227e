@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.text.TextStyle

/** Lambda dispatcher as an explicit FunctionN instance. */
internal class DispatchLambda(private val color: Long, private val value: Any, private val content: Function2<Any, Int, Any>, private val changed: Int, private val kind: Int) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, flags: Int) {
        // Kinds 0 and 1 run the same helper. Other kinds pass changed with the force bit but
        // without updateChangedFlags, in a different argument order, and need a CachedConfig
        // value.
        when (kind) {
            0 -> { IconHelper.withStyle(color, value as TextStyle, content, composer, updateChangedFlags(changed or 1)) }
            1 -> { IconHelper.withStyle(color, value as TextStyle, content, composer, updateChangedFlags(changed or 1)) }
            else -> { ComposeHelpers.withColor(changed or 1, color, composer, value as CachedConfig, content) }
        }
    }
}
