package app.view

import android.view.View
import androidx.compose.runtime.PausableMonotonicFrameClock
import androidx.compose.runtime.Recomposer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RecomposerLifecycleObserver(
    val scope: CoroutineScope,
    val pendingWaiters: PausableMonotonicFrameClock?,
    val recomposer: Recomposer,
    val jobRef: Ref.ObjectRef<Job?>,
    val hostView: View,
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_CREATE -> scope.launch(
                block = ObserveRecomposerBlock(jobRef, recomposer, source, this, hostView),
            )
            Lifecycle.Event.ON_START -> {
                // Runs once: the clock's latch stays open after the first start, and every frame
                // waiter is resumed.
                pendingWaiters?.resume()
                // Resumes the recomposer's frame clock only when the stop branch paused it.
                recomposer.resumeCompositionFrameClock()
            }
            // Only sets the flag; the start branch checks and clears it.
            Lifecycle.Event.ON_STOP -> recomposer.pauseCompositionFrameClock()
            Lifecycle.Event.ON_DESTROY -> recomposer.cancel()
            else -> {}
        }
    }
}
