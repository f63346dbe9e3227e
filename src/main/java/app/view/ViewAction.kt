package app.view

/** Owner of a [vpn.events.WakeReconnectReceiver] of any other kind: told of each broadcast. */
interface ViewAction {
    fun onBroadcast()
}
