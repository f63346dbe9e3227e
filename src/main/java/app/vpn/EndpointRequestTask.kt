package app.vpn

import java.util.concurrent.Callable

/**
 * One route of a race: sends the request over that route. A failed route gives null, so the
 * other routes can still win.
 */
internal class EndpointRequestTask(
    private val client: RelayApiClient,
    private val route: ProtectedApiRoute,
    private val request: ProtectedApiRequest,
) : Callable<ProtectedApiResponse?> {
    override fun call(): ProtectedApiResponse? = try {
        client.http.performProtected(route, request)
    } catch (e: Exception) {
        VpnLogger.logWarning("api ${request.method} ${route.label}: ${e.javaClass.simpleName} ${e.message}")
        null
    }
}
