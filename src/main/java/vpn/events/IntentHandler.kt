package vpn.events

/** Owner of a kind-0 [WakeReconnectReceiver]: handles each broadcast intent. */
interface IntentHandler {
    fun handleIntent(intent: android.content.Intent)
}
