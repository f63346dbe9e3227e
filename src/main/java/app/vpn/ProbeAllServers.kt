/*
 * Probes every server concurrently in the receiving scope, one async task each, and returns the
 * pairs in the same order as the input list.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.probeAllServers(
    servers: List<ServerInfo>,
    activity: MainActivity,
): List<Pair<ServerInfo, Long>> = servers.map { server -> async { activity.probeConnection(server) } }
    .awaitAll()
