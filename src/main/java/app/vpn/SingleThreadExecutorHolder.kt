/*
 * Owns one single-thread executor. close() calls shutdownNow, interrupting running work and
 * dropping queued tasks.
 */
package app.vpn

import app.util.NamedThreadFactory
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SingleThreadExecutorHolder : AutoCloseable {
    val executor: ExecutorService = Executors.newSingleThreadExecutor(NamedThreadFactory(2))

    override fun close() {
        executor.shutdownNow()
    }
}
