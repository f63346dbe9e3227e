/*
 * Every logging call ends in one synchronized write. It stamps the line with the time, keeps it in
 * a bounded in-memory deque and appends it to the file writer if init has opened one. It then
 * mirrors the message to logcat. Lines logged before init stay only in memory and logcat. The
 * short aliases all forward to the five level methods. File output is buffered by the writer and
 * reaches disk only on flush or as the writer decides, so the file can lag behind the deque.
 */
package app.vpn

import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The in-app log. Every line goes to logcat and to a bounded buffer that the diagnostics report
 * reads; once init has run it is also appended to a file in the cache dir.
 */
object VpnLogger {
    private const val TAG = "vpnr"
    /**
     * Once a line pushes the deque past 3000, the oldest line is dropped, so the 3001st add leaves
     * exactly 3000.
     */
    private const val MAX_LINES = 3000
    private val lines = ArrayDeque<String>()
    private var writer: Writer? = null
    /**
     * SimpleDateFormat keeps mutable state, and it is only touched inside the synchronized write,
     * which serializes its use.
     */
    private val time = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    val instance: VpnLogger get() = this

    @Synchronized
    fun init(dir: File) {
        // Opens in append mode, so lines from earlier sessions are kept. A later call with another
        // dir keeps the first writer unless a failed write has cleared it.
        if (writer == null) writer = FileWriter(File(dir, "vpnr_log.txt"), true)
    }

    @Synchronized
    private fun write(level: String, message: String) {
        val line = "${time.format(Date())} $level $message"
        lines.addLast(line)
        if (lines.size > MAX_LINES) lines.removeFirst()
        // A failed write drops the writer, so later lines go only to memory and logcat until init
        // opens the file again.
        try { writer?.write(line + "\n") } catch (_: Exception) { writer = null }
        // "I" and "HEV" both fall through to Log.i, while the buffered and file lines still carry
        // their own level tag.
        when (level) {
            "E" -> Log.e(TAG, message)
            "W" -> Log.w(TAG, message)
            "D" -> Log.d(TAG, message)
            else -> Log.i(TAG, message)
        }
    }

    fun logInfo(message: String) = write("I", message)
    fun logWarning(message: String) = write("W", message)
    fun logError(message: String) = write("E", message)
    fun logDebug(message: String) = write("D", message)
    fun logHev(message: String) = write("HEV", message)
    /**
     * With a throwable the line reads like "connect: IOException: timeout"; with null it is the
     * message alone.
     */
    fun logException(message: String, e: Throwable?) =
        write("E", if (e == null) message else "$message: ${e.javaClass.simpleName}: ${e.message}")

    fun info(message: String) = logInfo(message)
    fun i(message: String) = logInfo(message)
    fun log(message: String) = logInfo(message)
    fun warning(message: String) = logWarning(message)
    fun warn(message: String) = logWarning(message)
    fun w(message: String) = logWarning(message)
    fun error(message: String) = logError(message)
    fun e(message: String) = logError(message)
    fun debug(message: String) = logDebug(message)
    fun d(message: String) = logDebug(message)

    @Synchronized
    fun flush() {
        try { writer?.flush() } catch (_: Exception) { writer = null }
    }

    /** The buffered lines, oldest first. */
    @Synchronized
    fun snapshot(): List<String> = lines.toList()
}
