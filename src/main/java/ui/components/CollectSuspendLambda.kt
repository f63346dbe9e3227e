/*
 * Runs the captured block, then cancels the captured scope with a ChainCancellationException; if
 * the block throws, the cancel is never reached.
 */
package ui.components

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** Runs [block] with [value], then cancels [scope]. */
internal class CollectSuspendLambda(private val block: suspend (Any) -> Unit, private val value: Any, private val scope: CoroutineScope) {
    suspend operator fun invoke() {
        block(value)
        scope.cancel(ChainCancellationException())
    }
}
