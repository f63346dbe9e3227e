/*
 * Writes diagnostics to two append-only files in app storage and reads one of them back.
 * Structured events go as one JSON object per line into events.jsonl under the no-backup files
 * directory, which is rotated by size before each write into up to three numbered backups.
 * Free-text UDP path lines go to a log in the cache directory that is cut back to its tail once it
 * grows large. Event writes are synchronized on the logger instance that is used.
 */
package app.vpn

import android.os.SystemClock
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import java.io.File
import java.io.RandomAccessFile
import java.util.regex.Pattern
import org.json.JSONObject

class DiagnosticsLogger {
    @Synchronized fun writeEvent(service: MyVpnService, event: Event) {
        val dir = File(service.getNoBackupFilesDir(), "internal_diagnostics")
        // If the directory cannot be created, the event is dropped without any exception.
        if (!dir.exists() && !dir.mkdirs()) {
            return
        }
        val current = File(dir, "events.jsonl")
        // Rotation runs before the append, so the current file can pass 512 KiB by one line.
        rotateEventFiles(dir, current)
        val payload = JSONObject()
            .put("ts_ms", System.currentTimeMillis())
            .put("code", event.code.name)
            .put("generation", event.generation)
            .put("phase", event.phase.name)
            .put("version_code", 308)
            .put("source_commit", "5bc279d02cfbed8f78da1797c966c83378b837d9")
            .put("source_tree", "9b56bf8ac6f73f50561780381e3ac803e4630ffd")
        val eventMode = event.mode
        // The mode is written only when it is 1 to 32 uppercase letters, digits or underscores:
        // "TCP_ONLY" would be kept, while "tcp" would be left out.
        if (eventMode != null && Pattern.compile("[A-Z0-9_]{1,32}").matcher(eventMode).matches()) {
            payload.put("mode", eventMode)
        }
        current.appendText(payload.toString() + "\n", Charsets.UTF_8)
    }

    companion object {
        val instance: DiagnosticsLogger = DiagnosticsLogger()
        val udpPathInstance: DiagnosticsLogger = DiagnosticsLogger()

        fun appendUdpPathLine(service: MyVpnService, puredroidLog: String, text: String) {
            val f = File(service.getCacheDir(), "udp_path_diag.log")
            val maxBytes = (2 * 1024 * 1024).toLong()
            val tailBytes = (2 * 1024 * 1024).toLong()
            // Trimming starts at 4 MiB (twice maxBytes). The last 2 MiB are kept, starting after
            // the first newline in them, so no partial line remains at the top.
            if (f.isFile() && f.length() >= 2L * maxBytes) {
                try {
                    // Keep only the tail of the log; on any failure start over with an empty file.
                    val tail = RandomAccessFile(f, "r").use { raf ->
                        raf.seek(f.length() - tailBytes)
                        val kept = ByteArray(tailBytes.toInt())
                        raf.readFully(kept)
                        var skip = kept.indexOf('\n'.code.toByte())
                        skip = if (skip >= 0) skip + 1 else 0
                        kept.copyOfRange(skip, kept.size)
                    }
                    f.writeBytes(tail)
                } catch (e: Exception) {
                    f.writeText("")
                }
            }
            // CR and LF become spaces so each call stays on a single line, and the text is cut to
            // 2048 chars.
            val flat = text.replace('\r', ' ').replace('\n', ' ').take(2048)
            val line = StringBuilder()
                .append("epoch_ms=").append(System.currentTimeMillis())
                .append(" mono_ms=").append(SystemClock.elapsedRealtime())
                .append(" source=").append(puredroidLog)
                .append(' ').append(flat).append('\n')
                .toString()
            f.appendText(line, Charsets.UTF_8)
        }

        fun readUdpPathLog(context: MainActivity): String {
            val f = File(context.getCacheDir(), "udp_path_diag.log")
            if (!f.isFile() || f.length() == 0L) return ""
            return try {
                val maxBytes = minOf(f.length(), 2L * 1024 * 1024).toInt()
                RandomAccessFile(f, "r").use { raf ->
                    raf.seek(f.length() - maxBytes)
                    val bytes = ByteArray(maxBytes)
                    raf.readFully(bytes)
                    var start = bytes.indexOf('\n'.code.toByte())
                    // When the whole file fits in the 2 MiB window, it is returned from byte 0.
                    // Otherwise the partial first line is skipped, unless the window holds no
                    // newline at all.
                    if (f.length() <= maxBytes || start < 0) {
                        start = 0
                    } else {
                        start += 1
                    }
                    String(bytes, start, bytes.size - start, Charsets.UTF_8)
                }
            } catch (e: Exception) {
                "udp_path_diag read failed: ${e.javaClass.simpleName}"
            }
        }

        fun rotateEventFiles(dir: File, current: File) {
            // Files under 512 KiB are left as they are. Otherwise .3 is deleted, then .2 becomes
            // .3, .1 becomes .2 and the current file becomes .1, so at most three backups exist.
            if (!current.exists() || current.length() < 512L * 1024L) return
            File(dir, "events.jsonl.3").delete()
            for (i in 2 downTo 1) {
                val from = File(dir, "events.jsonl.$i")
                if (from.exists()) from.renameTo(File(dir, "events.jsonl.${i + 1}"))
            }
            current.renameTo(File(dir, "events.jsonl.1"))
        }
    }
}
