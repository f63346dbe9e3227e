/*
 * Keeps one set of ConfigStore.render arguments so the call can be replayed with a new composer.
 * These are the toggle state, an optional click handler, a modifier, the enabled flag and checkbox
 * colors. Only changed reaches render, with bit 0 set and passed through updateChangedFlags;
 * invoke ignores its own flags.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ui.layout

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.material3.CheckboxColors
import androidx.compose.ui.state.ToggleableState

// Restart lambda that calls ConfigStore.render again with its captured arguments.
internal class RecomposeScope(
    private val state: ToggleableState,
    private val onClick: (() -> Unit)?,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val colors: CheckboxColors,
    private val changed: Int,
) : Function2<Composer, Int, Unit> {

    override operator fun invoke(composer: Composer, flags: Int) {
        val updatedChanged = updateChangedFlags(changed or 1)
        ConfigStore.render(state, onClick, modifier, enabled, colors, composer, updatedChanged)
    }
}
