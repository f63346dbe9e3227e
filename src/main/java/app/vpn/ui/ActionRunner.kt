/*
 * Runs one of five captured actions, chosen by kind, against a shared Compose state. The actions
 * are: a haptic press wrapper, toggling an inbox message id in a selected set, starting the main
 * activity with an unlink action, writing fixed tuning prefs, and starting a server pick. Context
 * and payload are untyped, so each branch casts them to the types it expects. A wrong pairing of
 * kind and arguments throws ClassCastException when invoked.
 */
package app.vpn.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import app.vpn.SubmarineTuningDefaults
import app.vpn.VpnPrefs
import com.soltanex.MainActivity

class ActionRunner(
    val context: Any?,
    val payload: Any?,
    val state: MutableState<Any>,
    val kind: Int
) : () -> Unit {

    /**
     * Builds kind 3. The second state lands in payload and is later set to "16".
     */
    constructor(context: Context, state: MutableState<Any>, payload: MutableState<Any>) :
        this(context, payload, state, 3)

    // kind selects which of the captured actions runs
    override fun invoke() {
        when (kind) {
            0 -> {
                val onClick = context as HapticFeedback
                val actionId = payload as () -> Unit
                // Holds true only while actionId runs. If it throws, the reset to false below is
                // skipped.
                state.value = true
                onClick.performHapticFeedback(HapticFeedbackType.LongPress)
                actionId()
                state.value = false
            }
            1 -> {
                val message = context as InboxMessage
                val context = payload as Context
                val id = message.id
                val set = state.value as Set<Int>
                val contains = set.contains(id)
                // Example: with {3, 7}, id 7 gives {3} and id 5 gives {3, 5, 7}.
                state.value = if (contains) {
                    (state.value as Set<Int>) - id
                } else {
                    (state.value as Set<Int>) + id
                }
                // An ack is queued only when the id was just added and the message is "new", so
                // deselecting never acks.
                if (!contains && message.state == "new") {
                    InboxManager.queueAck(id, context, "read")
                }
            }
            2 -> {
                val context = this.context as Context
                val log = payload as () -> Unit
                state.value = false
                val intent = Intent(context, MainActivity::class.java)
                intent.action = "com.soltanex.NEON_UNLINK"
                // log runs after the activity start is requested.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                context.startActivity(intent)
                log()
            }
            3 -> {
                val context = this.context as Context
                val dnsState = payload as MutableState<Any>
                // The UI shows 5 and 16, while the prefs store whatever the sanitize helpers
                // return for those inputs.
                state.value = "5"
                dnsState.value = "16"
                VpnPrefs.prefs.edit()
                    .putInt("submarine_post_interval_ms", SubmarineTuningDefaults.sanitizePostInterval(5))
                    .apply()
                VpnPrefs.prefs.edit()
                    .putInt("submarine_xudp_concurrency", SubmarineTuningDefaults.sanitizeXudpConcurrency(16))
                    .apply()
                Toast.makeText(
                    context,
                    "Submarine 5/16: после переподключения",
                    Toast.LENGTH_SHORT
                ).show()
            }
            else -> {
                val item = this.context as ServerItem
                val onAddServer = payload as (String, Any?, Boolean) -> Unit
                val id = item.id
                // The "bunker" id sets the flag instead of calling onAddServer. Any other id
                // passes its name and false.
                if (id == "bunker") {
                    state.value = true
                    return
                }
                onAddServer(id, item.name, false)
            }
        }
    }
}
