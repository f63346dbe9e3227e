package app.vpn.ui

import androidx.compose.runtime.MutableState

/**
 * Click handler for a filter option: sets the filter (or clears it) and, unless the
 * current entry already matches the filter, selects the first entry with a uid,
 * falling back to the first entry.
 */
class SelectFilterAction(
    private val clearSelection: Boolean,
    private val selection: String?,
    private val items: ArrayList<ServerEntry>,
    private val selectionState: MutableState<String?>,
    private val detailState: MutableState<ServerEntry?>
) : ClickAction {

    override fun invoke() {
        selectionState.value = if (clearSelection) null else selection
        // When clearing, the state becomes null. This branch then runs only if selection is also
        // null.
        if (selectionState.value == selection) {
            val current = detailState.value
            if (current != null) {
                val activeRole = when {
                    // For example, gbLeft 2 and vpnCount 1 give "all", while gbLeft 0 gives "vpn".
                    current.gbLeft > 0 && current.vpnCount > 0 -> "all"
                    current.gbLeft > 0 -> "gb"
                    else -> "vpn"
                }
                // An entry already matching the filter is kept.
                if (activeRole == selection) return
            }
            // items must be non-empty. first() throws otherwise.
            detailState.value = items.firstOrNull { s -> s.uid.isNotEmpty() }
                ?: items.first()
        }
    }
}
