// Stand-in for the crash reporter whose fragments the app carries (not served): plain pieces with
// the members SwitchRunnable case 7 calls.
package multipart

import http.Part
import http.RequestBody
import http.TextBody

/** Collects the parts of a multipart body. */
class MultipartBuilder(initialCapacity: Int) {
    val parts = ArrayList<Part>(initialCapacity)

    fun field(name: String, value: String) {
        parts.add(Part(name, null, TextBody.create("text/plain; charset=utf-8", value)))
    }

    fun addFile(name: String, fileName: String?, body: RequestBody) {
        parts.add(Part(name, fileName, body))
    }
}
