/*
 * Forwards network callbacks to one of two owners, chosen by kind. Kind 0 refreshes a
 * NetworkStateTracker on capability changes and losses. Kind 1 tracks MyVpnService's physical
 * network handle and identity, starting NetworkChangeTask threads. Each task gets a freshly
 * incremented netEventGen, and events inside the debounce window start none.
 */
package vpn.events

import app.vpn.VpnLogger
import app.vpn.NetworkChangeTask
import app.vpn.VpnPrefs
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.soltanex.MyVpnService

/** Routes ConnectivityManager.NetworkCallback events to the owner object. */
class NetworkCallbackDispatcher(private val kind: Int, private val owner: Any) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        when (kind) {
            1 -> {
                VpnLogger.logHev("netCallback.onAvailable: $network")
                val svc = owner as MyVpnService
                val now = System.currentTimeMillis()
                // Within the grace period after registration only the handle is recorded
                if (now - svc.netCbRegisteredAt < svc.NET_GRACE_MS) {
                    svc.lastKnownPhysNet = network
                    return
                }
                if (network == svc.lastKnownPhysNet) return  // same handle, nothing to do
                val identity = svc.networkIdentity(network)
                // Same network identity under a new handle: update the handle and restart if not debounced.
                if (svc.lastNetIdentity != null && identity == svc.lastNetIdentity) {
                    svc.lastKnownPhysNet = network
                    // This path checks the debounce window but leaves lastNetChangeMs as it is.
                    // Later same-identity handles are therefore measured from the same earlier
                    // change.
                    if (System.currentTimeMillis() - svc.lastNetChangeMs >= svc.NET_DEBOUNCE_MS) {
                        // Each task receives the new generation plus a third argument: 0 here, 1
                        // for a new identity and 2 for a loss.
                        val gen = ++svc.netEventGen
                        Thread(NetworkChangeTask(gen, svc, 0)).start()
                    }
                    return
                }
                // Network identity changed
                svc.lastNetIdentity = identity
                svc.lastKnownPhysNet = network
                val now2 = System.currentTimeMillis()
                // The identity and handle above are stored even when this check fails, so a later
                // callback for the same network takes the same-identity path.
                if (now2 - svc.lastNetChangeMs >= svc.NET_DEBOUNCE_MS) {
                    svc.lastNetChangeMs = now2
                    // Clear the stored cascade step for the new network
                    try { VpnPrefs.setLastCascadeStep("")
                          VpnPrefs.setLastCascadeStepAt(0L) } catch (_: Exception) {}
                    val gen = ++svc.netEventGen
                    Thread(NetworkChangeTask(gen, svc, 1)).start()
                }
            }
            else -> { super.onAvailable(network) }
        }
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        when (kind) {
            0 -> {
                LoggerHolder.getLogger().log(NetworkStateTracker.TAG, "Network capabilities changed: $capabilities")
                val ch = owner as NetworkStateTracker
                ch.updateState(ch.readState())
            }
            else -> { super.onCapabilitiesChanged(network, capabilities) }
        }
    }

    override fun onLost(network: Network) {
        when (kind) {
            0 -> {
                LoggerHolder.getLogger().log(NetworkStateTracker.TAG, "Network connection lost")
                val ch = owner as NetworkStateTracker
                ch.updateState(ch.readState())
            }
            else -> {
                VpnLogger.logHev("netCallback.onLost: $network")
                val svc = owner as MyVpnService
                // The stored handle is cleared only when the lost network is the one recorded.
                if (network == svc.lastKnownPhysNet) svc.lastKnownPhysNet = null
                if (System.currentTimeMillis() - svc.lastNetChangeMs >= svc.NET_DEBOUNCE_MS) {
                    val gen = ++svc.netEventGen
                    Thread(NetworkChangeTask(gen, svc, 2)).start()
                }
            }
        }
    }
}
