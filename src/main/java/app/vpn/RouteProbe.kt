package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Probes a single route on the IO dispatcher and returns the route paired
 * with the probe result.
 *
 * @route the route to probe.
 */
class RouteProbe(
    private val route: ServerInfo,
    private val activity: MainActivity,
) {
    suspend fun run(): Pair<ServerInfo, Any?> {
        val host = route.host
        val port = route.port
        val s = withContext(Dispatchers.IO) {
            // The blocking connect runs on the IO dispatcher, keeping it off the caller's thread.
            activity.probeSocketConnect(host, port, 2500)
        }
        // The result is returned as-is, even when null, paired with its route so callers can match
        // outcomes to routes.
        return route to s
    }
}
