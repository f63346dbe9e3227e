package app.vpn

import com.soltanex.MainActivity

/** Moves the log dialog's progress bar while the diagnostics report is collected (0 to 100). */
class ProgressCallback(private val activity: MainActivity) {
    operator fun invoke(percent: Int) {
        activity.runOnUiThread { activity.loadingBar?.progress = percent }
    }
}
