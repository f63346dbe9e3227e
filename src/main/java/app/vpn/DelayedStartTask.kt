/*
 * Delegates to findWorkingServer with 3000 and the activity's progress listener.
 */
package app.vpn

import com.soltanex.MainActivity

private suspend fun delayedStartTask(activity: MainActivity) =
    activity.findWorkingServer(3000, activity.progressListener)
