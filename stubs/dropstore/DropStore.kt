// Stand-in for the crash reporter whose fragments the app carries (not served): plain pieces with
// the members SwitchRunnable case 7 calls.
package dropstore

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** An event the reporter dropped, with why and how often. */
class Drop(val event: String, val reason: String, val count: Int)

sealed interface DropsState

/** Drops are in [DropStore.file] and not read yet. */
object DropsPending : DropsState

class DropsLoaded(val items: List<Drop>) : DropsState

/** Drops being sent; they sit in [DropStore.sendingFile] until the upload ends. */
class DropsSending(val items: List<Drop>) : DropsState

/** Dropped events kept in a JSON file between reports. */
class DropStore(val file: File) {
    val sendingFile = File(file.path + ".sending")
    val lock = Any()
    var state: DropsState = DropsPending

    fun readAll(): List<Drop> {
        if (!file.exists()) return emptyList()
        val array = JSONArray(file.readText())
        return List(array.length()) { i ->
            val item = array.getJSONObject(i)
            Drop(item.getString("event"), item.getString("reason"), item.getInt("count"))
        }
    }

    /** Puts [drops] back after a failed upload, so the next report sends them again. */
    fun rollbackDrain(drops: List<Drop>) {
        synchronized(lock) {
            val array = JSONArray()
            for (drop in drops) {
                array.put(JSONObject().put("event", drop.event).put("reason", drop.reason).put("count", drop.count))
            }
            file.writeText(array.toString())
            sendingFile.delete()
            state = DropsLoaded(drops)
        }
    }
}
