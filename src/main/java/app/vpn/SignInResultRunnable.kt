package app.vpn

import app.auth.NativeAuthTask
import com.soltanex.MainActivity

/**
 * Reports a finished sign-in on the UI thread: a 200 shows the linked account name (NativeAuthTask
 * kind 2), any other code the bind error (action 28).
 */
class SignInResultRunnable(private val code: Int, private val activity: MainActivity, private val providerName: String) : Runnable {
    override fun run() {
        if (code == 200) {
            val name = VpnPrefs.prefs.getString(if (providerName == "google") "google_account_name" else "vk_account_name", "") ?: ""
            NativeAuthTask(providerName, activity, name, 2).run()
        } else {
            ActionRunnable(activity, 28).run()
        }
        // The sign-in has ended: a headless run closes.
        activity.closeHeadless()
    }
}
