/*
 * Implements a one-argument function whose behaviour is chosen by kind. The values receiver and
 * argument are captured at construction, and p1 is supplied on each call. Each branch casts all
 * three to the types it needs, so a kind paired with the wrong values fails with
 * ClassCastException only when the function is invoked. Kinds 0 and 1 return the result of a
 * library static. The other kinds act on their values and return Unit.
 */
package app.soltanex.callbacks

import android.content.Context
import android.content.pm.ResolveInfo
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import app.vpn.ui.InboxMessage
import app.vpn.ui.InboxManager
import app.soltanex.ui.ListItemKey
import app.soltanex.ui.ListRow
import com.vk.id.AuthResultHandler
import com.vk.id.internal.auth.app.SilentAuthServicesProvider

/** Лямбда с одним аргументом; вариант поведения выбирается по [kind]. */
class ActionDispatcher(
    val kind: Int,
    val receiver: Any?,
    val argument: Any?,
) : (Any?) -> Any? {

    /**
     * Builds kind 2 with onFalse stored as receiver and onTrue as argument, so invoke(true) runs
     * onTrue and invoke(false) runs onFalse.
     */
    constructor(
        onTrue: () -> Unit,
        onFalse: () -> Unit,
    ) : this(2, onFalse, onTrue)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> return AuthResultHandler.a(
                receiver as AuthResultHandler,
                argument as () -> Any?,
                p1 as Throwable,
            )
            1 -> return SilentAuthServicesProvider.c(
                receiver as SilentAuthServicesProvider,
                argument as List<*>,
                p1 as ResolveInfo,
            )
            // The chosen lambda's result is dropped, and the branch falls through to return Unit.
            // A p1 that is not a Boolean throws ClassCastException.
            2 -> {
                val lambda = argument as () -> Any?
                val fallback = receiver as () -> Any?
                if (p1 as Boolean) lambda.invoke()
                else fallback.invoke()
            }
            // Отметка уведомления: статус зависит от нажатой кнопки.
            3 -> {
                val item = receiver as InboxMessage
                val id = item.id
                val action = item.buttons
                val context = argument as Context
                // The status stays "read" when p1 is false, or when buttons holds any other value.
                // Example: p1 true with buttons "ok_snooze" gives "snoozed".
                var status = "read"
                if (p1 as Boolean) {
                    if (action == "ok_snooze") {
                        status = "snoozed"
                    } else if (action == "ok_dismiss") {
                        status = "dismissed"
                    }
                }
                // Reported first, then marked handled. Every message with this id is then dropped
                // from the popup queue.
                InboxManager.queueAck(id, context, status)
                InboxManager.dismissedIds.add(id)
                InboxManager.popupQueue.value = InboxManager.popupQueue.value.filter { it.id != id }
            }
            4 -> {
                val callback = receiver as (Boolean) -> Any?
                val state = argument as MutableState<Boolean>
                val checked = p1 as Boolean
                // The state is written before the callback runs, so the callback already sees the
                // new value in state.
                state.value = checked
                callback.invoke(checked)
            }
            else -> {
                val list = receiver as List<Any?>
                val state = argument as MutableState<Any?>
                val scope = p1 as LazyListScope
                // Each element is keyed through ListItemKey(7) and drawn by ListRow with the same
                // shared state.
                scope.items(list, key = ListItemKey(7) as (Any?) -> Any) { item ->
                    ListRow(item, state)
                }
            }
        }
        return Unit
    }
}
