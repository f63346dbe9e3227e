/*
 * Immutable record of one tunnel event, always tagged with a generation and phase; other fields
 * optional.
 */
package app.vpn

data class Event(
    val code: EventCode,
    val generation: Long,
    val phase: TunnelPhase,
    val mode: String? = null,
    val configHash: String? = null,
    val networkHandle: Long? = null,
    val sessionId: String? = null,
    val uploadEndpointId: String? = null,
    val downloadEndpointId: String? = null,
)
