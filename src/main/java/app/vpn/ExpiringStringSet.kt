package app.vpn

import java.util.concurrent.ConcurrentHashMap

/**
 * Entries expire 300,000 ms (5 minutes) after their last touch. The map is concurrent, so calls
 * may come from several threads.
 */
class ExpiringStringSet : AbstractMutableSet<String>() {
    private val timestamps = ConcurrentHashMap<String, Long>()
    private val ttlMillis = 300_000L
    override val size: Int
        get() = timestamps.keys.count { contains(it) }

    override fun contains(element: String): Boolean {
        val ts = timestamps[element] ?: return false
        // A stale entry is removed lazily, when it is looked up, counted or iterated.
        if (System.currentTimeMillis() - ts > ttlMillis) {
            timestamps.remove(element)
            return false
        }
        return true
    }

    /**
     * Adding an element that is already present refreshes its timestamp.
     */
    override fun add(element: String): Boolean {
        touch(element)
        return true
    }

    override fun remove(element: String): Boolean {
        return timestamps.remove(element) != null
    }

    override fun clear() {
        timestamps.clear()
    }

    override fun iterator(): MutableIterator<String> {
        timestamps.keys.forEach { contains(it) }
        return timestamps.keys.iterator()
    }

    /** A server that failed: skipped until five minutes after its last failure. */
    fun markFailed(element: String) = touch(element)

    fun touch(element: String) {
        timestamps[element] = System.currentTimeMillis()
    }
}
