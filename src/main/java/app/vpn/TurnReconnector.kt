package app.vpn

import com.soltanex.MainActivity

/** Main-thread hook run before each bunker reconnect attempt; it does no work. */
suspend fun MainActivity.turnReconnector(attempt: Int) {
}
