/*
 * Fetches the inbox and then refreshes the link, ignoring the given scope. Each step runs in
 * runCatching, so a failure in the first doesn't skip the second.
 */
package app.vpn.ui

import com.soltanex.neon.NeonActivity
import kotlinx.coroutines.CoroutineScope

class InboxStartupJob(private val activity: NeonActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = run()

    fun run() {
        runCatching {
            InboxManager.fetchInbox(activity.applicationContext)
        }
        runCatching {
            ApiClient.refreshLink(app.vpn.TunnelConfigs.deviceIdHash(activity.applicationContext))
        }
    }
}
