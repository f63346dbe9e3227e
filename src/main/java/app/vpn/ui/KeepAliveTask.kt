/*
 * With a null tag, runs a success handler on IO, waits 5 s, then runs a reset handler every 30
 * minutes, never returning.
 */
package app.vpn.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class KeepAliveTask(val tag: String?, val appContext: Context) {
    suspend fun run() {
        if (tag != null) return
        withContext(Dispatchers.IO, LinkSuccessHandler(2, null))
        delay(5000L)
        while (true) {
            withContext(Dispatchers.IO, LinkResetHandler(appContext, null))
            delay(1800000L)
        }
    }
}
