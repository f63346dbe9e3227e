// Stand-in for a fragment of the activity-result plumbing that SwitchRunnable case 8 calls (library
// internals that no served package exposes): the host launches a callback for a request.
package activity

import androidx.activity.result.ActivityResultLauncher

/** A pending activity-result request. */
class ActivityResultRequest

/** Launches callbacks for its requests through [launcher]. */
class ActivityResultHost(val launcher: ActivityResultLauncher<ActivityResultCallback>)

/** What [host] launches for [request]. */
class ActivityResultCallback(val request: ActivityResultRequest, val host: ActivityResultHost)
