/*
 * Runs reloadDevice on the IO dispatcher, then increments counter back on the caller's context, so
 * anything reading the counter recomposes after each reload.
 */
package app.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceReloadJob(
    private val context: Context,
    private val device: Device,
    private val counter: MutableState<Int>,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            reloadDevice(context, device)
        }
        counter.value = counter.value + 1
    }
}
