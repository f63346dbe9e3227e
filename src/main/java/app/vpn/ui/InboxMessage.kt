package app.vpn.ui

import org.json.JSONObject

/** An inbox message of /api/apk/messages (and of the inbox_json cache, same shape). */
data class InboxMessage(
    val id: Int,
    val title: String,
    val body: String,
    val url: String?,
    val urlLabel: String?,
    val severity: String,
    val display: String,
    val buttons: String,
    val snoozeDays: Int,
    val priority: Int,
    val state: String,
    val snoozeUntil: String?,
    val showPopup: Boolean,
    val createdAt: String?,
) {
    companion object {
        /** The messages of a {"messages": [...]} body, or null when it does not parse. */
        fun parseMessages(text: String): List<InboxMessage>? = try {
            val array = JSONObject(text).getJSONArray("messages")
            (0 until array.length()).map {
                array.getJSONObject(it).run {
                    InboxMessage(
                        id = getInt("id"),
                        title = optString("title", ""),
                        body = optString("body", ""),
                        url = optNullable("url"),
                        urlLabel = optNullable("url_label"),
                        severity = optString("severity", "info"),
                        display = optString("display", ""),
                        buttons = optString("buttons", ""),
                        snoozeDays = optInt("snooze_days", 0),
                        priority = optInt("priority", 0),
                        state = optString("state", "new"),
                        snoozeUntil = optNullable("snooze_until"),
                        showPopup = optBoolean("show_popup", false),
                        createdAt = optNullable("created_at"),
                    )
                }
            }
        } catch (_: Exception) {
            null
        }

        /**
         * How far a message state has gone, in the order of InboxManager.sortOrder; the app's own
         * "read" and "dismissed" rank with "seen" and "ack". Unknown states rank as "new".
         */
        fun stateRank(state: String): Int = when (state) {
            "seen", "read" -> 1
            "snoozed" -> 2
            "ack", "dismissed" -> 3
            "open" -> 4
            "delete" -> 5
            else -> 0
        }

        private fun JSONObject.optNullable(key: String): String? = if (isNull(key)) null else optString(key)
    }
}
