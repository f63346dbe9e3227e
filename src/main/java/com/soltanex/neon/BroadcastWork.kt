package com.soltanex.neon

import android.content.BroadcastReceiver
import android.util.Log
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object BroadcastWork {
    /**
     * Runs [block] on [context] while the broadcast is kept alive through goAsync; the pending
     * result is finished when the block ends, however it ends.
     */
    @JvmStatic
    fun launchOn(receiver: BroadcastReceiver, context: CoroutineContext, block: suspend CoroutineScope.() -> Unit) {
        val pending = receiver.goAsync()
        CoroutineScope(SupervisorJob() + context).launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Log.e("NeonWidget", "widget work failed", e)
            } finally {
                pending?.finish()
            }
        }
    }
}
