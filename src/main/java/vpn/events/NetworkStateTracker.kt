package vpn.events

/** Owner of a kind-0 [NetworkCallbackDispatcher]: re-reads the network state and publishes it. */
interface NetworkStateTracker {
    fun readState(): Any?
    fun updateState(state: Any?)

    companion object {
        const val TAG = "NetworkStateTracker"
    }
}
