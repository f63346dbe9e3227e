package app.vpn.ui

import kotlinx.coroutines.CoroutineScope

class ServiceWaitTask(
    private val viewModel: NeonViewModel,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Completes only when viewModel.awaitForever returns or throws, including on cancellation.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.awaitForever()
    }
}
