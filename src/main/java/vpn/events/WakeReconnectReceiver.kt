/*
 * Dispatches each broadcast by kind. Kind 0 passes non-null intents to an IntentHandler owner.
 * Kind 1 starts WakeReconnectJob for a MainActivity owner when the action matches. Any other kind
 * calls onBroadcast on a ViewAction owner, whatever the intent.
 */
package vpn.events

import app.vpn.VpnLogger
import app.vpn.WakeReconnectJob
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.soltanex.MainActivity
import app.view.ViewAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Broadcast receiver shared by several owners; [kind] selects what [owner] does
 * with the broadcast. Kind 1 handles the WAKE_RECONNECT broadcast for [MainActivity].
 */
class WakeReconnectReceiver(
    private val kind: Int,
    private val owner: Any
) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            0 -> { if (intent != null) (owner as IntentHandler).handleIntent(intent) }

            1 -> {
                if (intent?.action == "com.soltanex.WAKE_RECONNECT") {
                    VpnLogger.logInfo("WAKE_RECONNECT broadcast received from MyVpnService")
                    // Each matching broadcast launches in a new IO-dispatcher scope with no
                    // parent, so onReceive returns at once and the job outlives the call.
                    CoroutineScope(Dispatchers.IO).launch(
                        block = WakeReconnectJob(owner as MainActivity, null)
                    )
                }
            }

            else -> (owner as ViewAction).onBroadcast()
        }
    }
}
