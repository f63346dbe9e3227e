/*
 * Checks self-contained rules under Robolectric. InboxMessage parses an inbox body and ranks
 * message states. InboxManager keeps a persisted ack queue that holds the highest-ranked action
 * per message and survives failed flushes. SubscriptionState.paywallPassed is read from the link,
 * expiry and remaining traffic stored in VpnPrefs, and formatBytesShort picks a unit. VpnPrefs and
 * ApiClient.appContext are global state, so the ack tests set them before acting and restore them
 * or wait out their flushes at the end. The flush test also resets failNext and the message store
 * of NeonHarness.backend in finally.
 */
package app

import app.vpn.VpnPrefs
import app.vpn.ui.ApiClient
import app.vpn.ui.InboxMessage
import app.vpn.ui.InboxManager
import app.vpn.ui.formatBytesShort
import com.soltanex.neon.SubscriptionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testutil.AppHarness
import testutil.NeonHarness
import java.time.LocalDate
import java.util.Locale
import kotlin.concurrent.thread

/** The rules the inbox, the paywall and the byte counts rest on. */
@RunWith(RobolectricTestRunner::class)
class NeonRulesTest {
    @Test
    fun parseMessagesAndStateRank() {
        // A message given only id, title, a null url and show_popup gets null url and createdAt
        // and the defaults state "new" and severity "info". Its title and popup flag come back as
        // given. The !! and single() fail the test if parsing gives null or more than one entry.
        val m = InboxMessage.parseMessages("""{"messages":[{"id":3,"title":"T","url":null,"show_popup":true}]}""")!!.single()
        assertEquals(listOf(null, null, "new", "info", "T", true), listOf(m.url, m.createdAt, m.state, m.severity, m.title, m.showPopup))
        // One entry without an id, or a body that is no inbox, drops the whole list.
        assertNull(InboxMessage.parseMessages("""{"messages":[{"id":1},{"title":"x"}]}"""))
        // A body that is not JSON gives null, the same as an entry without an id, and never an
        // empty list.
        assertNull(InboxMessage.parseMessages("<html></html>"))
        // Sorting and deduplicating the ranks must give back the list unchanged. This proves the
        // six states rank strictly ascending in this order, since any two equal ranks would shrink
        // the distinct list.
        val ranks = listOf("new", "read", "snoozed", "dismissed", "open", "delete").map(InboxMessage::stateRank)
        assertEquals(ranks.sorted().distinct(), ranks)
        // The aliases share the rank of the state they stand beside, and a state with no rank gets
        // 0.
        assertEquals(InboxMessage.stateRank("seen"), InboxMessage.stateRank("read"))
        assertEquals(InboxMessage.stateRank("ack"), InboxMessage.stateRank("dismissed"))
        assertEquals(0, InboxMessage.stateRank("unknown"))
    }

    @Test
    fun ackQueueKeepsTheFurthestActionOfEachMessage() {
        AppHarness.setUp()
        ApiClient.appContext = null // without a context every ack stays queued
        // A stored queue that is not JSON loads as an empty map instead of throwing.
        VpnPrefs.prefs.edit().putString("inbox_ack_queue", "not json").commit()
        assertEquals(emptyMap<Int, String>(), InboxManager.loadAckQueue())
        // Of these four entries only id 1 survives, as dismissed, even though read comes after it
        // in the array. The negative id and the empty action are dropped.
        VpnPrefs.prefs.edit().putString(
            "inbox_ack_queue",
            """[{"id":1,"action":"dismissed"},{"id":1,"action":"read"},{"id":-1,"action":"read"},{"id":2,"action":""}]""",
        ).commit()
        assertEquals(mapOf(1 to "dismissed"), InboxManager.loadAckQueue())
        // Seeds the in-memory inbox so queueAck has a message 5 whose state it can update.
        InboxManager.inboxMessages.value = InboxMessage.parseMessages("""{"messages":[{"id":5}]}""")!!
        InboxManager.queueAck(5, AppHarness.context, "dismissed")
        // Read ranks below dismissed, so the later read changes neither the queued action nor the
        // message's state.
        InboxManager.queueAck(5, AppHarness.context, "read")
        assertEquals("dismissed", InboxManager.loadAckQueue()[5])
        assertEquals("dismissed", InboxManager.inboxMessages.value.single().state)
        AppHarness.settle(200) // the flushes it started end before the next test's prefs
    }

    @Test
    fun flushKeepsFailedAcksAndDropsAnsweredOnes() {
        val hwid = NeonHarness.freshDevice()
        // With appContext set, flushAcks posts to the backend; with it null, acks stay queued, as
        // the test above relies on.
        ApiClient.appContext = AppHarness.context
        val backend = NeonHarness.backend
        val id = backend.addMessage("Тема", "Текст")
        try {
            // Queues one message the backend has and the id 9999, which it does not have.
            InboxManager.saveAckQueue(hashMapOf(id to "read", 9999 to "read"))
            // While the backend fails its next requests, a flush removes neither entry.
            backend.failNext(100)
            InboxManager.flushAcks(hwid)
            assertEquals(setOf(id, 9999), InboxManager.loadAckQueue().keys)
            backend.failNext(0)
            // The known message is acknowledged, the unknown one refused with 404: neither stays.
            InboxManager.flushAcks(hwid)
            assertEquals(emptyMap<Int, String>(), InboxManager.loadAckQueue())
            assertEquals("read", backend.messageState(hwid, id))

            // An ack queued while a flush posts stays queued after it (here offline, so its own flush keeps it).
            val other = backend.addMessage("Ещё", "Текст")
            // The flush thread runs while this thread holds the backend's lock. Once the ack
            // request shows up among the requests made after seen, the other message's ack is
            // queued with appContext null, in the middle of the flush.
            InboxManager.saveAckQueue(hashMapOf(id to "dismissed"))
            val seen = backend.requests.size
            val flush = synchronized(backend) {
                thread { InboxManager.flushAcks(hwid) }.also {
                    check(AppHarness.settle(5000) { backend.requests.drop(seen).any { r -> r.path == "/api/apk/messages/ack" } })
                    ApiClient.appContext = null
                    InboxManager.queueAck(other, AppHarness.context, "read")
                    AppHarness.settle(300)
                }
            }
            // After the flush the queue holds only the ack added during it. The flush removed the
            // dismissed entry it sent but not the one it never read, and the backend's state for
            // id moved from read to dismissed.
            flush.join()
            assertEquals(mapOf(other to "read"), InboxManager.loadAckQueue())
            assertEquals("dismissed", backend.messageState(hwid, id))
        } finally {
            // Restores the context, the failure count and the messages even when an assertion
            // fails, since NeonHarness.backend is shared by other tests.
            ApiClient.appContext = AppHarness.context
            backend.failNext(0)
            backend.messages.clear()
        }
    }

    @Test
    fun paywallPassesOnlyOnWhatTheBackendReported() {
        AppHarness.setUp()
        // Writes the three values the backend reports into prefs and reads paywallPassed from
        // them. The expiry is stored as an ISO instant at 10:00 UTC of the given day.
        fun reported(linked: Boolean, expires: LocalDate, gb: Float): Boolean {
            VpnPrefs.prefs.edit().putBoolean("is_linked", linked).putString("expires_at", "${expires}T10:00:00Z")
                .putFloat("remaining_gb", gb).commit()
            return SubscriptionState.paywallPassed
        }
        val today = LocalDate.now()
        // An unlinked device fails even with time and traffic left. Linked with yesterday's expiry
        // and 0 GB fails. Today's expiry passes with 0 GB, and yesterday's expiry passes with 2.5
        // GB. Once linked, either a date not yet past or traffic left is enough.
        assertFalse(reported(false, today.plusDays(3), 50f))
        assertFalse(reported(true, today.minusDays(1), 0f))
        assertTrue(reported(true, today, 0f))
        assertTrue(reported(true, today.minusDays(1), 2.5f))
    }

    @Test
    fun formatBytesShortPicksTheLargestUnitAtOneOrMore() {
        val locale = Locale.getDefault()
        // The output's decimal separator follows the default locale, so US is forced to get a dot
        // and the old locale comes back in finally.
        Locale.setDefault(Locale.US)
        try {
            // 1023 stays in bytes with no decimals, and 1024 is 1 of the next unit with one
            // decimal. 1536 KiB is 1.5 МБ, and 2 shl 30 is 2 GiB printed with two decimals, so the
            // decimal count grows with the unit.
            assertEquals("1023 Б", formatBytesShort(1023))
            assertEquals("1.0 КБ", formatBytesShort(1024))
            assertEquals("1.5 МБ", formatBytesShort(1536L * 1024))
            assertEquals("2.00 ГБ", formatBytesShort(2L shl 30))
        } finally {
            Locale.setDefault(locale)
        }
    }
}
