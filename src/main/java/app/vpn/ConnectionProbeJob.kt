/*
 * Pairs a server with the value probeSocketConnect returns for its host and port, run off the
 * caller's thread on the IO dispatcher.
 */
package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.probeConnection(info: ServerInfo): Pair<ServerInfo, Long> =
    info to withContext(Dispatchers.IO) { probeSocketConnect(info.host, info.port, 2000) }
