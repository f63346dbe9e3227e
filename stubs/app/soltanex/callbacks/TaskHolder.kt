// Stand-in for a library task holder that ZeroArgDispatcher kind 6 reaches (R8-merged library
// internals, not public API): the holder's task is handed to the holder's executor.
package app.soltanex.callbacks

import java.util.concurrent.Executor

interface TaskHolder {
    fun executor(): Executor

    fun runTask()
}

/** Runs the task of [holder]. */
class HolderTask(val holder: TaskHolder, val kind: Int) : Runnable {
    override fun run() {
        holder.runTask()
    }
}
