/*
 * Keeps the server inbox as Compose state and delivers acknowledgements through a queue stored in
 * prefs under "inbox_ack_queue". fetchInbox first flushes pending acks, then downloads the
 * messages and lifts each one's state to any higher-ranked queued ack. It then sorts them, caches
 * up to 100 as JSON under "inbox_json" and rebuilds the popup queue. queueAck changes the
 * in-memory list at once, records the ack in the stored queue and starts a flush on the IO scope.
 * Both queueAck and flushAcks read, change and save the stored queue while holding a lock on this
 * object.
 */
package app.vpn.ui

import app.vpn.VpnPrefs
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import app.net.NetworkClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object InboxManager {
    /**
     * Used only by queueAck, to run each flush in the background.
     */
    val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Replaced as a whole by fetchInbox and queueAck, never changed in place.
     */
    val inboxMessages = mutableStateOf<List<InboxMessage>>(emptyList())
    val popupQueue = mutableStateOf<List<InboxMessage>>(emptyList())
    val loading = mutableStateOf(false)
    /**
     * Only read by the popup filter in fetchInbox; it is held in memory and not saved here.
     */
    val dismissedIds = mutableSetOf<Int>()

    /**
     * Orders by the fixed state list, unknown states last, then snoozeUntil and createdAt, both
     * descending and compared as plain strings. A null becomes "", so it falls after every
     * non-empty value.
     */
    val sortOrder = compareBy<InboxMessage> {
        when (it.state) {
            "new" -> 0; "seen" -> 1; "snoozed" -> 2;
            "ack" -> 3; "open" -> 4; "delete" -> 5; else -> 6
        }
    }.then(compareBy<InboxMessage> { it.snoozeUntil ?: "" }.reversed())
        .then(compareBy<InboxMessage> { it.createdAt ?: "" }.reversed())

    /**
     * An empty, missing or unparseable stored string yields an empty map. Entries with a negative
     * or missing id, or an empty action, are skipped.
     */
    fun loadAckQueue(): Map<Int, String> {
        val stored = VpnPrefs.prefs.getString("inbox_ack_queue", "") ?: ""
        if (stored.isNotBlank()) {
            try {
                val outer = org.json.JSONArray(stored)
                val result = mutableMapOf<Int, String>()
                for (i in 0 until outer.length()) {
                    val o = outer.getJSONObject(i)
                    val id = o.optInt("id", -1)
                    val action = o.optString("action", "")
                    if (id >= 0 && action.isNotEmpty()) {
                        // When an id appears twice, the later entry wins unless its stateRank is
                        // lower, so a duplicate never lowers a state.
                        if (InboxMessage.stateRank(action) >= InboxMessage.stateRank(result[id] ?: "new")) {
                            result[id] = action
                        }
                    }
                }
                return result
            } catch (e: Exception) {
                // The stored string is left as it is, but the next saveAckQueue from queueAck
                // writes over it.
                return emptyMap()
            }
        }
        return emptyMap()
    }

    fun saveAckQueue(m: HashMap<Int, String>) {
        val arr = org.json.JSONArray()
        m.forEach { (id, action) ->
            arr.put(org.json.JSONObject().put("id", id).put("action", action))
        }
        // apply() writes to disk in the background, but the new value is visible at once to the
        // next getString.
        VpnPrefs.prefs.edit().putString("inbox_ack_queue", arr.toString()).apply()
    }

    /**
     * Posts each queued ack separately and keeps every one that fails for the next flush. Without
     * an app context every ack stays queued. Acks queued or raised while the posts run stay queued.
     */
    fun flushAcks(device: String) {
        val queue = loadAckQueue()
        if (queue.isEmpty()) return
        // Starts as the whole snapshot; an id is removed once its post counts as delivered.
        val remaining = HashMap(queue)
        queue.forEach { (id, action) ->
            var code = -1
            val ctx = ApiClient.appContext
            if (ctx != null) {
                val body = org.json.JSONObject()
                    .put("device", device)
                    .put("message_id", id)
                    .put("action", action)
                    .toString().toByteArray(Charsets.UTF_8)
                val resp = app.vpn.RelayApiClient(NetworkClient(ctx, 3)).post(
                    "/api/apk/messages/ack",
                    device,
                    body,
                    contentType = "application/json",
                    responseAcceptable = MultiLambda(4),
                )
                if (resp != null) {
                    // A 2xx only counts when the body carries "ok" or "state"; 400 and 404 always count
                    resp.code.takeIf { c ->
                        c == 400 || c == 404 || (c in 200..299 && resp.bodyText().let { it.contains("\"ok\"") || it.contains("\"state\"") })
                    }?.let { code = it }
                }
            }
            // 400 and 404 also clear the entry, so an ack the server rejects is dropped rather
            // than retried.
            if (code in 200..299 || code == 400 || code == 404) {
                remaining.remove(id)
                app.vpn.VpnLogger.instance.logInfo("inbox ack id=$id $action -> $code (снят с очереди)")
            } else {
                app.vpn.VpnLogger.instance.logInfo("inbox ack id=$id $action -> $code (оставлен в очереди)")
            }
        }
        // Reloads the queue instead of saving remaining. remove(id, action) drops a pair only if
        // the stored value still equals the action that was sent. For example, if id 7 was sent as
        // "seen" and queueAck raised it to "ack" meanwhile, 7 -> "ack" stays.
        synchronized(this) {
            val current = HashMap(loadAckQueue())
            queue.forEach { (id, action) -> if (id !in remaining) current.remove(id, action) }
            saveAckQueue(current)
        }
    }

    fun fetchInbox(ctx: Context) {
        val device = app.vpn.TunnelConfigs.deviceIdHash(ctx)
        flushAcks(device)
        val url = "/api/apk/messages?device=${device}&platform=android&version=308"
        // With no app context the fetch ends here, after the flush, and leaves every state
        // unchanged.
        val bytes = app.net.NetworkClient(ApiClient.appContext ?: return, 3).let { nc ->
            val client = app.vpn.RelayApiClient(nc)
            // A blank device is recomputed from the app context, or sent as "" if there is none.
            val requestDevice = device.ifBlank { null }
                ?: ApiClient.appContext?.let { app.vpn.TunnelConfigs.deviceIdHash(it) } ?: ""
            client.get(url, requestDevice, MultiLambda(3))
        }
        val text = bytes?.bodyText() ?: return
        // A failed request or a null parse keeps the previous inboxMessages and the stored cache.
        val parsed = InboxMessage.parseMessages(text) ?: return

        val ackQ = loadAckQueue()
        // A queued ack replaces the server state only when its stateRank is strictly higher. This
        // keeps an action that hasn't been delivered yet from being undone by the server's older
        // copy.
        val merged = if (ackQ.isEmpty()) parsed else {
            parsed.map { m ->
                val applied = ackQ[m.id]
                if (applied != null && InboxMessage.stateRank(applied) > InboxMessage.stateRank(m.state))
                    m.copy(state = applied) else m
            }
        }
        val sorted = merged.sortedWith(sortOrder)
        inboxMessages.value = sorted

        val serializable = JSONObject()
        serializable.put("messages", JSONArray().apply {
            // Only the first 100 messages after sorting are cached. Null optional fields are
            // stored as JSONObject.NULL so their keys stay present.
            sorted.take(100).forEach { m ->
                put(JSONObject().apply {
                    put("id", m.id); put("title", m.title); put("body", m.body)
                    put("url", m.url ?: JSONObject.NULL)
                    put("url_label", m.urlLabel ?: JSONObject.NULL)
                    put("severity", m.severity); put("display", m.display)
                    put("buttons", m.buttons); put("snooze_days", m.snoozeDays)
                    put("priority", m.priority); put("state", m.state)
                    put("snooze_until", m.snoozeUntil ?: JSONObject.NULL)
                    put("show_popup", m.showPopup); put("created_at", m.createdAt)
                })
            }
        })
        VpnPrefs.prefs.edit().putString("inbox_json", serializable.toString()).apply()

        // Reads the list just assigned, so the popups reflect the merged states; dismissed ids are
        // left out.
        val newPopups = inboxMessages.value.filter {
            it.showPopup && it.display == "popup" && it.id !in dismissedIds
        }
        popupQueue.value = newPopups.sortedWith(sortOrder)
    }

    /**
     * A state only moves forward in stateRank; an equal rank still replaces it.
     */
    fun queueAck(id: Int, ctx: Context, action: String) {
        inboxMessages.value = inboxMessages.value.map {
            if (it.id == id)
                it.copy(state = if (InboxMessage.stateRank(action) >= InboxMessage.stateRank(it.state)) action else it.state)
            else it
        }
        // The popup goes away whatever the rank, even when the state itself doesn't change.
        popupQueue.value = popupQueue.value.filter { it.id != id }
        // Shares the lock with the merge step in flushAcks, so the two read-modify-write passes on
        // the stored queue never interleave.
        synchronized(this) {
            val q = HashMap(loadAckQueue())
            // An id that isn't queued counts as "new", so any action of at least that rank is
            // stored.
            val cur = q[id] ?: "new"
            if (InboxMessage.stateRank(action) >= InboxMessage.stateRank(cur)) q[id] = action
            saveAckQueue(q)
        }
        val device = app.vpn.TunnelConfigs.deviceIdHash(ctx)
        // If this flush fails, the ack stays queued until a later flush, such as the one
        // fetchInbox starts.
        scope.launch { flushAcks(device) }
    }
}
