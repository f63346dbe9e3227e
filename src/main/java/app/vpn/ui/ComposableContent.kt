package app.vpn.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A click handler of the sheets' buttons and rows. */
typealias ClickAction = () -> Unit

/** Sheet content drawn into the caller's layout scope, with a modifier for its root. */
interface ComposableContent<S> {
    @Composable
    operator fun invoke(scope: S, modifier: Modifier)
}

/** Sheet content drawn into the caller's layout scope. */
interface ComposableContent3<S> {
    @Composable
    operator fun invoke(scope: S)
}
