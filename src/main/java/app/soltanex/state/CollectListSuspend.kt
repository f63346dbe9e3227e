package app.soltanex.state

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Собирает взаимодействия источника и отмечает в [state], есть ли среди них активные.
 */
class CollectListSuspend(
    val source: InteractionSource,
    val state: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // A fresh list on each invocation, so every collection starts with no active interactions.
        val list = ArrayList<Any?>()
        source.interactions.collect(ListStateCollector(0, list, state))
    }
}
