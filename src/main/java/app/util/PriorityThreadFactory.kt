package app.util

import android.os.Process
import java.util.concurrent.ThreadFactory

/**
 * Makes threads that run at the given Android thread priority (a nice value: 0 is the default,
 * higher is lower).
 */
class PriorityThreadFactory(private val priority: Int) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread = Thread {
        Process.setThreadPriority(priority)
        runnable.run()
    }
}
