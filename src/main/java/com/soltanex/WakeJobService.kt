package com.soltanex

import android.app.job.JobParameters
import android.app.job.JobService
import app.vpn.NotificationHelper
import app.vpn.WakeProbeCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Periodic wake job (id 7301, scheduled by TunnelConfigs.scheduleWakeJob while the tunnel is up):
 * probes the tunnel and asks MyVpnService for a reconnect when it is dead.
 */
class WakeJobService : JobService() {
    private var probe: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        probe = CoroutineScope(Dispatchers.IO).launch { WakeProbeCoroutine(this@WakeJobService, params).run() }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        probe?.cancel()
        return false
    }

    /** Shown when the reconnect request cannot reach MyVpnService. */
    fun showReconnectNotification() =
        NotificationHelper.showAlert(this, "VPNR: соединение потеряно. Откройте приложение, чтобы переподключиться")
}
