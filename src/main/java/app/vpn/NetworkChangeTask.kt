package app.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.soltanex.MainActivity
import com.soltanex.MyVpnService

/**
 * Delayed network-change handling. Each kind acts only if no newer network
 * event arrived in the meantime (the generation is still current).
 */
class NetworkChangeTask(
    private val generation: Int,
    private val service: MyVpnService,
    private val kind: Int, // 0=same-identity-rebind, 1=avail, other=lost
) : Runnable {
    /**
     * Each branch sleeps on the calling thread before acting. An interrupt during the sleep
     * abandons the event.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Let the interface settle, then rebind if no newer event arrived.
                try {
                    Thread.sleep(600)
                } catch (_: InterruptedException) {
                    return
                }
                // Any event that bumps netEventGen during the sleep makes this task stale, so only
                // the latest one acts.
                if (generation != service.netEventGen) {
                    return
                }
                service.bridgeNetChange("same-identity-rebind")
            }
            1 -> {
                // Debounce: only the latest generation acts.
                try {
                    Thread.sleep(600)
                } catch (_: InterruptedException) {
                    return
                }
                if (generation != service.netEventGen) {
                    return
                }
                service.bridgeNetChange("avail")
            }
            else -> {
                // Grace window before the loss is handled.
                try {
                    // Loss waits 2000 ms instead of 600 ms, giving a replacement network longer to
                    // appear before anything is done.
                    Thread.sleep(2000)
                } catch (_: InterruptedException) {
                    return
                }
                if (generation != service.netEventGen) {
                    return
                } // a newer event arrived
                val cm = service.getSystemService(
                    Context.CONNECTIVITY_SERVICE,
                ) as ConnectivityManager
                val active = cm.activeNetwork
                if (active == null) {
                    // No active network: log it and, while connecting, ask for a reconnect.
                    VpnLogger.instance.logInfo(
                        "netCallback.onLost: физсети нет -> ждём возврата (onAvailable)",
                    )

                    if (MainActivity.connecting) {
                        try {
                            // setPackage limits the broadcast to this app's own receivers.
                            service.sendBroadcast(
                                Intent("com.soltanex.WAKE_RECONNECT").setPackage(service.packageName),
                            )
                        } catch (_: Exception) {
                        }
                    }
                    return
                }
                val nc = cm.getNetworkCapabilities(active)

                // The active network is a VPN transport.
                if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    // A VPN-only active network is reported without updating lastNetIdentity.
                    service.bridgeNetChange(
                        "lost-tun-only",
                    )
                    return
                }
                // Only react when the network identity actually changed.
                val now = service.networkIdentity(active)
                // The identity is stored before bridgeNetChange is called. An unchanged identity
                // triggers nothing.
                if (service.lastNetIdentity == null || now != service.lastNetIdentity) {
                    service.lastNetIdentity = now
                    service.bridgeNetChange("lost-switched")
                }
            }
        }
    }
}
