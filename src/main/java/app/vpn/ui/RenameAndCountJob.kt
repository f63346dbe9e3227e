/*
 * Renames the device on the IO dispatcher and then increments counter. The rename's Boolean result
 * is ignored, so only an exception skips the increment.
 */
package app.vpn.ui

import androidx.compose.runtime.MutableState

class RenameAndCountJob(
    private val appContext: android.content.Context,
    private val device: Device,
    private val name: String,
    private val counter: MutableState<Int>,
) {
    suspend fun run() {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            app.vpn.ui.RenameDeviceJob(appContext, device, name).run()
        }
        counter.value++
    }
}
