/*
 * Implements a zero-argument function whose two captured values, receiver and argument, are read
 * differently for each kind. Each branch casts them when it runs, so a mismatched pairing fails
 * only when the function is invoked. The first four kinds return the result of a library static.
 * The rest perform a side effect and return Unit, such as starting MainActivity with an update
 * path, writing a captured value into a MutableState, or saving a platform string.
 */
package app.soltanex.callbacks

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import app.vpn.VpnPrefs
import app.vpn.ui.AppConfig
import app.vpn.ui.AppUpdate
import app.vpn.ui.Device
import app.soltanex.util.ConfigStore
import com.vk.id.VKID
import com.vk.id.internal.auth.AuthActivity
import com.vk.id.internal.auth.`AuthActivity$handleStartAuth$1`
import com.vk.id.internal.di.VKIDDeps
import com.vk.id.storage.InternalVKIDEncryptedSharedPreferencesStorage
import com.soltanex.MainActivity

/** Лямбда без аргументов с двумя захваченными значениями; вариант выбирается по [kind]. */
class DeferredDispatcher(
    val kind: Int,
    val receiver: Any?,
    val argument: Any?,
) : () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (kind) {
            0 -> return VKID.c(receiver as VKIDDeps, argument as VKID)
            1 -> return AuthActivity.e(receiver as AuthActivity, argument as Intent)
            2 -> return `AuthActivity$handleStartAuth$1`.b(receiver as AuthActivity, argument)
            3 -> return InternalVKIDEncryptedSharedPreferencesStorage.a(
                receiver as InternalVKIDEncryptedSharedPreferencesStorage,
                argument as Context,
            )
            // Передаёт путь к скачанному APK в MainActivity для установки.
            4 -> {
                val ctx = receiver as Context
                val update = argument as AppUpdate
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed when ctx is not an Activity.
                // Without the flag, Android throws for such contexts.
                val launcher = Intent(ctx, MainActivity::class.java).apply {
                    action = "com.soltanex.INSTALL_UPDATE"
                    putExtra("update_apk_path", update.apkPath)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                ctx.startActivity(launcher)
            }
            5 -> {
                (argument as MutableState<Device>).value = receiver as Device
            }
            // The flag is cleared before the callback runs, so the callback observes false in the
            // state.
            6 -> {
                (argument as MutableState<Boolean>).value = false
                (receiver as () -> Any?).invoke()
            }
            7 -> {
                (argument as MutableState<Any?>).value = receiver
            }
            8 -> {
                val platform = receiver as String
                (argument as MutableState<String>).value = platform
                // The state is set first, and the same string is then saved under
                // "bunker_platform", so the shown value and the stored value match.
                ConfigStore.putString(VpnPrefs.prefs, "bunker_platform", platform)
            }
            else -> (receiver as (AppConfig) -> Any?).invoke(argument as AppConfig)
        }
        // Kinds 4 and above reach this line. For the last branch, the AppConfig callback's result
        // is discarded.
        return Unit
    }
}
