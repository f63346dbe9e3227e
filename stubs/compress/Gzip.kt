// Stand-in for the crash reporter whose fragments the app carries (not served): plain pieces with
// the members SwitchRunnable case 7 calls.
package compress

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

object Gzip {
    /** [text] in UTF-8, gzipped. */
    @JvmStatic
    fun gzip(text: String): ByteArray {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(text.toByteArray(Charsets.UTF_8)) }
        return out.toByteArray()
    }
}
