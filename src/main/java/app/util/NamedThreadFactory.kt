package app.util

import android.os.Process
import java.util.concurrent.ThreadFactory

/**
 * Makes threads with the given name that run at the given Android thread priority (a nice
 * value: 0 is the default, higher is lower).
 */
class NamedThreadFactory(private val priority: Int, private val name: String = "worker") : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread = Thread({
        Process.setThreadPriority(priority)
        runnable.run()
    }, name)
}
