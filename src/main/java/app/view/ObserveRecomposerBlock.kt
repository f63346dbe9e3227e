package app.view

import android.view.View
import androidx.compose.runtime.Recomposer
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Runs [recomposer] for the window of [hostView] until it ends or is cancelled, then cancels the
 * job in [jobRef] and stops [observer] watching [source]'s lifecycle.
 */
class ObserveRecomposerBlock(
    val jobRef: Ref.ObjectRef<Job?>,
    val recomposer: Recomposer,
    val source: LifecycleOwner,
    val observer: LifecycleEventObserver,
    val hostView: View,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            recomposer.runRecomposeAndApplyChanges()
        } finally {
            jobRef.element?.cancel()
            source.lifecycle.removeObserver(observer)
        }
    }
}
