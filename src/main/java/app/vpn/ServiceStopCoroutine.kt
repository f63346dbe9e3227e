package app.vpn

import com.soltanex.MainActivity

/** The backend no longer knows the device: the link state is shown and a running session stops. */
class ServiceStopCoroutine(activity: MainActivity) {
    init {
        activity.updateLinkUI()
        if (activity.started || activity.tunnelUp) activity.disconnect()
    }
}
