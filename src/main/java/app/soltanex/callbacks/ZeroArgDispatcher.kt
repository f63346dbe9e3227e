/*
 * Implements a zero-argument function with one captured value, argument, chosen by kind. Some
 * branches return a library result, while others act on the argument and return Unit. The
 * file-level suppression silences visibility errors for the members referenced here.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.soltanex.callbacks

import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.savedStateHandlesVM
import app.vpn.VpnPrefs
import app.soltanex.ui.DeadServerAlertHolder
import com.vk.id.VKID
import com.vk.id.internal.di.VKIDDeps
import com.vk.id.network.http.ssl.SSLConfigurator
import com.soltanex.MainActivity

/** Лямбда без аргументов; вариант поведения выбирается по [kind]. */
class ZeroArgDispatcher(
    val kind: Int,
    val argument: Any?,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> VKID.b(argument as VKIDDeps)
        1 -> SSLConfigurator.a(this.argument as SSLConfigurator)
        2 -> {
            (this.argument as MainActivity).connect()
            Unit
        }
        3 -> {
            val id = this.argument as String
            // A missing set reads as empty. The result is then current plus id, a new set, so a
            // repeated id leaves the content unchanged. The set returned by getStringSet is never
            // modified.
            val current = VpnPrefs.prefs.getStringSet("dismissed_dead_server_alerts", emptySet())
                .orEmpty()
            VpnPrefs.prefs.edit().putStringSet(
                "dismissed_dead_server_alerts",
                current + id,
            ).apply()
            // The dismissal is stored with apply() before the holder is cleared.
            DeadServerAlertHolder.clear(null)
            Unit
        }
        4 -> {
            (this.argument as (String, String, Boolean) -> Any?).invoke("", "Автовыбор", true)
            Unit
        }
        5 -> (this.argument as ViewModelStoreOwner).savedStateHandlesVM
        else -> {
            val holder = this.argument as TaskHolder
            // Passes a HolderTask built from the holder and 0 to the holder's own executor. Unit
            // is returned once execute returns.
            holder.executor().execute(HolderTask(holder, 0))
            Unit
        }
    }
}
