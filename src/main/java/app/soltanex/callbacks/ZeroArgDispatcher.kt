package app.soltanex.callbacks

import androidx.lifecycle.S_2
import androidx.lifecycle.d0_2
import app.vpn.VpnPrefs
import app.soltanex.ui.DeviceUuidHolder
import com.vk.id.VKID
import com.vk.id.internal.di.VKIDDeps
import com.vk.id.network.http.ssl.SSLConfigurator
import com.soltanex.MainActivity

/** Лямбда без аргументов; вариант поведения выбирается по [kind]. */
class ZeroArgDispatcher(
    val kind: Int,
    val argument: Any?,
) : () -> Any? {
    /**
     * Kinds 0, 1 and 5 return the callee's result; the rest return Unit.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> VKID.b(argument as VKIDDeps)
        1 -> SSLConfigurator.a(this.argument as SSLConfigurator)
        2 -> {
            (this.argument as MainActivity).connecting()
            Unit
        }
        3 -> {
            val id = this.argument as String
            // A missing set reads as empty. The id goes into a new set, because the set returned
            // by getStringSet must not be modified. Adding an id already present changes nothing.
            val current = VpnPrefs.prefs.getStringSet("dismissed_dead_server_alerts", emptySet())
                .orEmpty()
            VpnPrefs.prefs.edit().putStringSet(
                "dismissed_dead_server_alerts",
                current + id,
            ).apply()
            DeviceUuidHolder.clear(null)
            Unit
        }
        4 -> {
            (this.argument as g5.f_2).a("", "Автовыбор", true)
            Unit
        }
        5 -> S_2.g(this.argument as d0_2)
        else -> {
            val holder = this.argument as x2.d_2
            holder.f().a(x2.a_2(holder, 0))
            Unit
        }
    }
}
