package app.view

import R.v0_2
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RecomposerLifecycleObserver(
    val scope: CoroutineScope,
    val pendingWaiters: WaiterHolder?,
    val recomposer: v0_2,
    val jobRef: Ref.ObjectRef<Job?>,
    val hostView: View,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> scope.launch(
                block = ObserveRecomposerBlock(jobRef, recomposer, source, this, hostView),
            )
            Lifecycle.Event.ON_START -> {
                pendingWaiters?.let { holder ->
                    val b = holder.builder
                    // Runs once: resumed stays true after the first start. The lists are swapped,
                    // so the resumed list is cleared and kept as the spare.
                    synchronized(b.lock) {
                        if (!b.resumed) {
                            val lst = b.waiters
                            b.waiters = b.spare
                            b.spare = lst
                            b.resumed = true
                            for (i in lst.indices) lst[i].resume(Unit)
                            lst.clear()
                        }
                    }
                }
                // The returned continuation is resumed after the synchronized block ends, outside
                // the lock. Null means the flag was not set and nothing is resumed.
                synchronized(recomposer.c) {
                    if (recomposer.r) {
                        recomposer.r = false
                        recomposer.t()
                    } else {
                        null
                    }
                }?.resume(Unit)
            }
            // Only sets the flag; the start branch checks and clears it.
            Lifecycle.Event.ON_STOP -> synchronized(recomposer.c) {
                recomposer.r = true
            }
            Lifecycle.Event.ON_DESTROY -> recomposer.s()
            else -> {}
        }
    }
}
