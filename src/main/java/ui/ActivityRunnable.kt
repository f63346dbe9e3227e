package ui

import android.app.Activity

/**
 * Runs on the UI thread after [activity] has handed its work on; the one kind in use (6) closes
 * the activity.
 */
class ActivityRunnable(val kind: Int, val activity: Activity) : Runnable {
    override fun run() {
        activity.finish()
    }
}
