package app.vpn

import com.soltanex.MainActivity

/** Coroutine body that waits for [MainActivity.awaitUiReady]. */
class UiReadyWaiter(private val activity: MainActivity) {
    suspend fun run() {
        // Suspends the calling coroutine until awaitUiReady returns.
        activity.awaitUiReady()
    }
}
