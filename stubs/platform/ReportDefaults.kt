// Stand-in for the crash reporter whose fragments the app carries (not served): plain pieces with
// the members SwitchRunnable case 7 calls.
package platform

class ReportDefaults(val platform: String) {
    companion object {
        @JvmField
        val DEFAULT = ReportDefaults("android")
    }
}
