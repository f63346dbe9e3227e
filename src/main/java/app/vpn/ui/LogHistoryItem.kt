/*
 * hashCode combines ok, time and via, the same fields that data-class equality compares.
 */
package app.vpn.ui

data class LogHistoryItem(val time: String, val via: String, val ok: Boolean) {
    override fun hashCode(): Int = (ok.hashCode() * 31 + time.hashCode()) * 31 + via.hashCode()

    override fun toString(): String = "LogHistItem(ok=$ok, time=$time, via=$via)"
}
