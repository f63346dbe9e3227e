// Stand-in for the crash reporter whose fragments the app carries (not served): plain pieces with
// the members SwitchRunnable case 7 calls.
package crash

import android.content.Context
import beans.AppInfo
import dropstore.DropStore
import http.HttpClient
import java.util.function.Supplier

/** Reports non-fatal crashes through [uploader] while [tracer] is enabled. */
class CrashHandler(val tracer: Tracer, val uploader: Uploader) {
    val limiter = FeatureLimiter()
    val logStore = LogStore()
    var disabled = false
}

/**
 * The reporter's state: its config (null until one is set), its lib token, tags, drops and where
 * reports go.
 */
class Tracer(
    val context: Context,
    val configuration: Configuration,
    val dropStorage: DropStorage,
    private var config: ReporterConfig? = null,
    private var token: String? = null,
) {
    var busy = false
    val tagStore = TagStore()
    val appInfo: Lazy<AppInfo> = lazy { AppInfo.of(context) }

    fun currentConfig(): ReporterConfig? = config

    fun libToken(): String? = token
}

/** Whether reporting is switched off. */
class ReporterConfig(val isDisabled: Boolean)

/** Where reports are uploaded. */
class Configuration(val apiUrlProvider: Supplier<String>)

/** Holds the drop store, made on first use. */
class DropStorage(val instance: Lazy<DropStore>)

/** Features switched off by name. */
class FeatureLimiter {
    val limited = mutableSetOf<String>()

    fun isLimited(feature: String): Boolean = feature in limited
}

/** Log lines kept for the next report. */
class LogStore {
    val entries = mutableListOf<LogEntry>()
}

class LogEntry(val timestamp: Long, val message: String)

/** Tags added to every report. */
class TagStore {
    val tags = mutableMapOf<String, String>()
}

/** Sends reports over [http] and shows each answer to [responseListener]. */
class Uploader(val tracer: Tracer, val http: HttpStorage, val responseListener: ResponseListener)

/** Holds the HTTP client, made on first use. */
class HttpStorage(val instance: Lazy<HttpClient>)

fun interface ResponseListener {
    fun onResponse(contentType: String?, body: String)
}
