// Stand-in for a fragment of Compose's view internals that SwitchRunnable case 10 calls (not
// public API): values keyed by a long id are handed to their owner on the UI thread.
package sparse

import android.util.LongSparseArray

/** Receives values keyed by virtual view id. */
fun interface LongSparseOwner {
    fun onValues(values: LongSparseArray<Any>)
}

object LongSparseDispatcher {
    @JvmStatic
    fun dispatch(owner: LongSparseOwner, values: LongSparseArray<Any>) {
        owner.onValues(values)
    }
}
