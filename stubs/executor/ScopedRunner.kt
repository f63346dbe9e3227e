// Stand-in for a fragment of a serial executor's task wrapper that SwitchRunnable case 11 calls
// (library internals, not public API).
package executor

/** Runs tasks one after another; [release] lets the next one start. */
fun interface ScopedRunner {
    fun release()
}
