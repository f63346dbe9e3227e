package app.vpn.ui

import android.app.Activity
import java.lang.ref.WeakReference

/** The app's screens, so an action can close them all. */
object ActivityHelper {
    private val activities = mutableListOf<WeakReference<Activity>>()

    fun track(activity: Activity) {
        activities.removeAll { it.get() == null }
        activities.add(WeakReference(activity))
    }

    /** Finishes every tracked activity except [keep]. */
    fun finishAll(keep: Activity?) {
        activities.mapNotNull { it.get() }.forEach { if (it !== keep && !it.isFinishing) it.finish() }
        activities.removeAll { it.get() !== keep }
    }
}
