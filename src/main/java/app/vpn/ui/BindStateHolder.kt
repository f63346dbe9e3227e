package app.vpn.ui

import androidx.compose.runtime.mutableStateOf
import app.vpn.TunnelConfigs
import app.vpn.VpnPrefs
import com.soltanex.neon.NeonActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** The pending device bind shown by the bind-waiting card: method and status line. */
object BindStateHolder {
    val pending = mutableStateOf(false)
    val pendingMethod = mutableStateOf("")
    val status = mutableStateOf("")

    fun isPending(): Boolean = pending.value
    fun setPending(value: Boolean) { pending.value = value }
    fun setPendingMethod(value: String) { pendingMethod.value = value }
    fun setStatus(value: String) { status.value = value }

    /** Clears the stored and shown pending bind once the device is linked. */
    fun linked() {
        VpnPrefs.clearBindPending()
        setPending(false)
        setPendingMethod("")
        setStatus("")
    }
}

/**
 * Polls the link state while a bind is pending, every 5 s, until the backend reports the device
 * linked. Runs until then or until its job is cancelled.
 */
class BindPendingSync(private val activity: NeonActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val device = TunnelConfigs.deviceIdHash(activity.applicationContext)
        while (BindStateHolder.isPending() && !VpnPrefs.isLinked) {
            if (ApiClient.refreshLink(device)) {
                BindStateHolder.linked()
                return
            }
            delay(5000L)
        }
    }
}
