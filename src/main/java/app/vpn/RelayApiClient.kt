/*
 * Sends GET and POST calls to a fixed list of relay routes and returns the first response that the
 * caller's predicate accepts. Both get and post wrap their arguments in a ProtectedApiRequest and
 * hand it to request. request walks the endpoint groups from the companion object and submits one
 * EndpointRequestTask per route to a short-lived thread pool. It collects the results through a
 * completion service. One deadline, taken once per call, bounds the whole walk, so a slow early
 * group leaves less time for later groups. A null result means no route gave an acceptable
 * response in time.
 */
package app.vpn

import app.net.NetworkClient
import app.util.PriorityThreadFactory
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class RelayApiClient(
    val http: NetworkClient
) {
    companion object {
        // Endpoint groups, tried in this order.
        val endpoints: List<List<ProtectedApiRoute>> = listOf(
            listOf(
                ProtectedApiRoute("SEL .252", "203.0.113.252", "cdn-relay.example", false),
                ProtectedApiRoute("SEL .253", "203.0.113.253", "cdn-relay.example", false)
            ),
            listOf(
                ProtectedApiRoute("MAIN", "203.0.113.215", "api-relay.example", false),
            ),
            listOf(
                ProtectedApiRoute("SUB", "sub.api-relay.example", "sub.api-relay.example", true),
            )
        )
    }

    /**
     * Sends an empty body typed as octet-stream; unlike post, this method has no default
     * predicate, so the caller must always supply one.
     */
    fun get(
        path: String,
        hwid: String,
        responseAcceptable: (ProtectedApiResponse) -> Any?
    ): ProtectedApiResponse? {
        return request(
            ProtectedApiRequest(
                method = "GET",
                path = path,
                hwid = hwid,
                body = ByteArray(0),
                contentType = "application/octet-stream"
            ),
            responseAcceptable
        )
    }

    /**
     * By default a response counts only when isAcceptableHttpStatus holds. request compares the
     * predicate's result with == true, so any value other than Boolean true rejects the response.
     */
    fun post(
        path: String,
        hwid: String,
        body: ByteArray,
        contentType: String = "text/plain; charset=utf-8",
        responseAcceptable: (ProtectedApiResponse) -> Any? = { it.isAcceptableHttpStatus }
    ): ProtectedApiResponse? {
        return request(
            ProtectedApiRequest("POST", path, hwid, body, contentType),
            responseAcceptable
        )
    }

    // Endpoint groups are tried in order; the routes of a group race in parallel (large POSTs try
    // each route on its own) and the first acceptable response before the deadline wins.
    private fun request(
        request: ProtectedApiRequest,
        responseAcceptable: (ProtectedApiResponse) -> Any?
    ): ProtectedApiResponse? {
        // Bodies of 65536 bytes or more get a 60 s budget and everything else gets 15 s; e.g. a
        // 70000-byte POST may spend up to a minute across all groups.
        val postTimeoutNanos = if (request.method == "POST" && request.body.size >= 65536) 60_000_000_000L else 15_000_000_000L
        val deadlineNanos = System.nanoTime() + postTimeoutNanos
        for (endpoint in endpoints) {
            // For large POSTs each route becomes its own one-route attempt, so the groups of 2, 1
            // and 1 routes give four sequential attempts instead of three racing ones.
            val attempts = if (request.method == "POST" && request.body.size >= 65536) {
                endpoint.map { listOf(it) }
            } else {
                listOf(endpoint)
            }
            for (attempt in attempts) {
                // Checked before each attempt, so no pool is created once the shared deadline has
                // passed.
                if (System.nanoTime() >= deadlineNanos) return null
                // One thread per route lets every route of the attempt run at once.
                val executor = Executors.newFixedThreadPool(attempt.size, PriorityThreadFactory(1))
                try {
                    val completionService = ExecutorCompletionService<ProtectedApiResponse?>(executor)
                    for (route in attempt) {
                        completionService.submit(EndpointRequestTask(this, route, request))
                    }
                    // Takes at most one finished result per submitted task, so a null or rejected
                    // response just moves on to the next route that finishes.
                    repeat(attempt.size) {
                        val remainingNanos = deadlineNanos - System.nanoTime()
                        // return@repeat only ends this iteration; later iterations also find no
                        // time left and skip, which ends the attempt.
                        if (remainingNanos <= 0) return@repeat
                        val result = completionService.poll(remainingNanos, TimeUnit.NANOSECONDS) ?: return@repeat
                        // get() on a completed future returns at once; if the task threw, it
                        // raises ExecutionException, which leaves request without trying the
                        // remaining groups.
                        val response = result.get()
                        if (response != null && responseAcceptable(response) == true) return response
                    }
                } finally {
                    // shutdownNow interrupts routes still running, whether a winner returned early
                    // or the attempt ran out, so their threads do not linger.
                    executor.shutdownNow()
                }
            }
        }
        // Reached when every attempt in every group ended without an acceptable response.
        return null
    }
}
