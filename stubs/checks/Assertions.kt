// Stand-in for the argument checks of Google Play services (Preconditions), which are not served.
package checks

object Assertions {
    /** Returns [reference], or throws NullPointerException when it is null. */
    @JvmStatic
    fun <T> checkNotNull(reference: T?): T = reference ?: throw NullPointerException("null reference")
}
