// Stand-in for the crash reporter whose fragments the app carries (not served): plain pieces with
// the members SwitchRunnable case 7 calls.
package beans

import android.content.Context
import android.os.Build
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject
import platform.ReportDefaults

/** The app a report comes from. */
class AppInfo(val packageName: String, val versionName: String?) {
    companion object {
        fun of(context: Context): AppInfo =
            AppInfo(context.packageName, context.packageManager.getPackageInfo(context.packageName, 0).versionName)
    }
}

object UploadBeans {
    /** The report's description: app, device, time, user and tags. */
    @JvmStatic
    fun create(context: Context, app: AppInfo, defaults: ReportDefaults, time: Date, userId: String?, tags: List<String>?): JSONObject =
        JSONObject()
            .put("package", app.packageName)
            .put("version", app.versionName)
            .put("platform", defaults.platform)
            .put("device", Build.MODEL)
            .put("time", time.time)
            .put("user", userId)
            .put("tags", tags?.let { JSONArray(it) })
}
