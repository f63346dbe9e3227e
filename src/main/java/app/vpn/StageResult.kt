/*
 * Holds the result of one named stage: a success flag, an optional status code, the elapsed
 * milliseconds and a message.
 */
package app.vpn

data class StageResult(
    val ok:         Boolean,
    val stage:      String,
    val statusCode: Int?,
    val elapsedMs:  Long,
    val message:    String,
) {
    /**
     * Prints a null statusCode as n/a; toString shows it as null.
     */
    fun describe(): String =
        "ok=$ok stage=$stage status=${statusCode ?: "n/a"} elapsed=${elapsedMs}ms message=$message"

    override fun toString(): String =
        "Result(ok=$ok, stage=$stage, statusCode=$statusCode, elapsedMs=$elapsedMs, message=$message)"
}
