// Stand-in for the crash reporter whose fragments the app carries (not served): plain pieces with
// the members SwitchRunnable case 7 calls.
package crash

import java.text.SimpleDateFormat
import java.util.Locale

object LogFormats {
    /** Time of a log line; SwitchRunnable puts a colon before its last two digits. */
    @JvmField
    val dateFormat = SimpleDateFormat("HH:mm:ss.SSSZ", Locale.US)
}
