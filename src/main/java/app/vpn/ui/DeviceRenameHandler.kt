/*
 * Callback for confirming a device rename. It closes the dialog at once, then runs
 * RenameAndCountJob in the given scope, passing the nameState to update.
 */
package app.vpn.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeviceRenameHandler(
    private val scope: CoroutineScope,
    private val dialogState: MutableState<Device?>,
    private val context: Context,
    private val device: Device,
    private val nameState: MutableState<Int>,
) : (String) -> Unit {
    override fun invoke(newName: String) {
        // Cleared before launching, so the dialog closes without waiting for the job.
        dialogState.value = null
        scope.launch {
            RenameAndCountJob(context, device, newName, nameState).run()
        }
    }
}
