/*
 * A ProfileResult case that carries only a textual failure reason.
 */
package app.vpn

internal data class Failure(val reason: String) : ProfileResult()
