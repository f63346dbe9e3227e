package app.soltanex.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import app.vpn.ui.PickApp
import app.vpn.ui.AppPickerRow

/** Key of a list row; kind 7 keys an app of the split-tunnel picker by its package name. */
class ListItemKey(val kind: Int) : (Any?) -> Any {
    override fun invoke(item: Any?): Any = (item as PickApp).pkg
}

/** The picker row of one app, toggling its package name in [selection]. */
@Composable
fun LazyItemScope.ListRow(item: Any?, selection: MutableState<Any?>) {
    AppPickerRow(listOf(item as PickApp), selection)(this, 0)
}
