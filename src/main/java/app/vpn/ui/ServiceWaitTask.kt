package app.vpn.ui

import kotlinx.coroutines.CoroutineScope

class ServiceWaitTask(
    private val service: DebugService,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Completes only when service.awaitForever returns or throws, including on cancellation.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        service.awaitForever()
    }
}
