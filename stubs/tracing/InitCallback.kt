// Stand-in for the crash reporter whose fragments the app carries (not served): plain pieces with
// the members SwitchRunnable case 7 calls.
package tracing

import android.content.Context
import java.util.IdentityHashMap

object InitCallback {
    /** Token of the host app, when one was set. */
    @JvmField
    var hostToken: String? = null

    @JvmStatic
    fun hostAppToken(context: Context): String? = hostToken

    /**
     * Writes [throwable] and its frames, then its causes, each line after [prefix]; frames shared
     * with the enclosing trace are left out, and a throwable already written is not repeated.
     */
    @JvmStatic
    fun appendStackTrace(
        throwable: Throwable,
        out: StringBuilder,
        depth: Int,
        prefix: String,
        enclosingTrace: Array<StackTraceElement>,
        unused: Int,
        seen: IdentityHashMap<Throwable, Throwable>,
    ) {
        if (seen.put(throwable, throwable) != null) {
            out.append(prefix).append("[CIRCULAR REFERENCE: ").append(throwable).append("]\n")
            return
        }
        val trace = throwable.stackTrace
        var own = trace.size - 1
        var other = enclosingTrace.size - 1
        while (depth > 0 && own >= 0 && other >= 0 && trace[own] == enclosingTrace[other]) {
            own--
            other--
        }
        out.append(prefix).append(throwable).append('\n')
        for (i in 0..own) out.append("\tat ").append(trace[i]).append('\n')
        if (own < trace.size - 1) out.append("\t... ").append(trace.size - 1 - own).append(" more\n")
        throwable.cause?.let { appendStackTrace(it, out, depth + 1, "Caused by: ", trace, 0, seen) }
    }
}
