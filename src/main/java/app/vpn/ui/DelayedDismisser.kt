/*
 * Sets visible to true, then, unless immediate, waits 2700 ms and calls onDone; immediate skips
 * the callback.
 */
package app.vpn.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

class DelayedDismisser(
    val immediate: Boolean,
    val onDone: () -> Unit,
    val visible: MutableState<Boolean>,
) {
    suspend fun run() {
        visible.value = true
        if (!immediate) {
            delay(2700L)
            onDone.invoke()
        }
    }
}
