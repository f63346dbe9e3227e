package app.vpn.ui

import com.soltanex.neon.NeonActivity

class InboxStartupJob(private val activity: NeonActivity) {
    fun run() {
        // Each step is guarded separately, so an inbox failure still refreshes the link.
        runCatching {
            InboxManager.fetchInbox(activity.applicationContext)
        }
        runCatching {
            ApiClient.refreshLink(app.vpn.TunnelConfigs.deriveDeviceHmac(activity.applicationContext))
        }
    }
}
