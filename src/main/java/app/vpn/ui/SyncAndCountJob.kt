/*
 * Runs syncDevice on the IO dispatcher and then increments counter on the caller's context, but
 * only if syncDevice doesn't throw.
 */
package app.vpn.ui

import androidx.compose.runtime.MutableState

class SyncAndCountJob(
    private val appContext: android.content.Context,
    private val device: Device,
    private val counter: MutableState<Int>,
) {
    suspend fun run() {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            app.vpn.ui.syncDevice(appContext, device)
        }
        counter.value++
    }
}
