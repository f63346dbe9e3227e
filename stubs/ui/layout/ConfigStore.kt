// Stand-in for the material3 tri-state checkbox entry point that RecomposeScope restarts (its
// compiled form is not callable from Kotlin source): renders through the public composable.
package ui.layout

import androidx.compose.material3.CheckboxColors
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.state.ToggleableState

internal object ConfigStore {
    @Suppress("UNCHECKED_CAST")
    fun render(state: ToggleableState, onClick: (() -> Unit)?, modifier: Modifier, enabled: Boolean, colors: CheckboxColors, composer: Composer, changed: Int) {
        val body: @Composable () -> Unit = { TriStateCheckbox(state, onClick, modifier, enabled, colors) }
        (body as (Composer, Int) -> Unit)(composer, changed)
    }
}
