package app.vpn

import com.soltanex.MainActivity

/** The device is linked: the link state is shown and, with a session up, its timers start over. */
class ServiceRestartCoroutine(activity: MainActivity) {
    init {
        activity.updateLinkUI()
        if (activity.started || activity.tunnelUp) activity.startTimers()
    }
}
