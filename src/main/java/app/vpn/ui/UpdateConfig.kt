package app.vpn.ui

import android.content.Context
import app.vpn.VpnPrefs
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** An update MainActivity's update check found and downloaded (the pending_update_* prefs). */
data class AppUpdate(val version: Int, val changelog: String, val apkPath: String, val forced: Boolean)

/** The pending update, or null while there is none. */
fun readPendingUpdate(context: Context): AppUpdate? {
    val version = VpnPrefs.prefs.getInt("pending_update_version", 0)
    val apkPath = VpnPrefs.prefs.getString("pending_update_apk_path", "") ?: ""
    if (version <= 0 || apkPath.isEmpty()) return null
    return AppUpdate(
        version,
        VpnPrefs.prefs.getString("pending_update_changelog", "") ?: "",
        apkPath,
        VpnPrefs.prefs.getBoolean("pending_update_forced", false),
    )
}

/**
 * Drops a pending update that is no longer of use: its APK is gone, or its version is not newer
 * than the installed one.
 */
class UpdatePrecheck(private val context: Context) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val pending = readPendingUpdate(context) ?: return
        @Suppress("DEPRECATION")
        val installed = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionCode }.getOrDefault(0)
        if (!File(pending.apkPath).exists() || pending.version <= installed) VpnPrefs.clearPendingUpdate()
    }
}

/** First keep-alive step: refreshes the link state from the backend. [arity] and [continuation] are not used. */
class LinkSuccessHandler(arity: Int, continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val context = ApiClient.appContext ?: return
        ApiClient.refreshLink(ApiClient.deviceId(context))
    }
}

/**
 * Periodic keep-alive step: refreshes the link state and, when the backend says the device is not
 * linked, clears the stored link flag. A failed request keeps the stored state. [continuation] is
 * not used.
 */
class LinkResetHandler(private val appContext: Context, continuation: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!ApiClient.refreshLink(ApiClient.deviceId(appContext))) VpnPrefs.setLinked(false)
    }
}
