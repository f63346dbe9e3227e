/*
 * Wraps an accepted config as the successful profile result.
 */
package app.vpn

data class SuccessResult(val accepted: AcceptedConfig) : ProfileResult() {
    override fun toString(): String = "Success(accepted=$accepted)"
}
