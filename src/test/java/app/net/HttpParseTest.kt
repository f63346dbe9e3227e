/*
 * Feeds hand-built HTTP/1.1 response texts through NetworkClient.parseHttpResponse. Each good case
 * checks the status code and body, and each malformed case checks the exact IOException message.
 * ISO-8859-1 turns each character into one byte, so lengths written in the text equal byte counts.
 */
package app.net

import app.vpn.ProtectedApiRoute
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** NetworkClient.parseHttpResponse: both body framings and every malformed response it refuses. */
class HttpParseTest {
    private val route = ProtectedApiRoute("T", "t.example", "t.example", false)

    private fun parse(text: String) = NetworkClient.parseHttpResponse(text.toByteArray(Charsets.ISO_8859_1), route)

    @Test
    fun framings() {
        // The chunked case also carries a mixed-case header value, a chunk extension ";x=1" and a
        // trailer line, which the parser must accept. Chunks of 3 and 2 bytes join into "abcde".
        val chunked = parse("HTTP/1.1 201 Created\r\nTransfer-Encoding: Chunked\r\n\r\n3;x=1\r\nabc\r\n2\r\nde\r\n0\r\nT: 1\r\n\r\n")
        assertEquals(201, chunked.code)
        assertEquals("abcde", chunked.bodyText())
        // Bytes past Content-Length are dropped; with no length the rest is the body.
        assertEquals("abc", parse("HTTP/1.1 200 OK\r\ncontent-length: 3\r\n\r\nabcdef").bodyText())
        // A 404 with neither Content-Length nor chunking still gives its body, so the status code
        // plays no part in reading the body.
        assertArrayEquals("xyz".toByteArray(), parse("HTTP/1.1 404 Not Found\r\n\r\nxyz").body)
    }

    @Test
    fun malformedResponsesAreRefused() {
        // Shared chunked head for the chunk-level failures below, so each case differs only in its
        // chunk bytes.
        val head = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
        // Each pair is a response text and the message it must fail with. For example, a
        // 65,536-character header value is over the header limit, and 2,097,153 body bytes are
        // over the body limit.
        listOf(
            "HTTP/1.1 200 OK\r\nContent-Length: 3\r\n" to "incomplete HTTP response",
            "HTTP/1.1 2x0 OK\r\n\r\n" to "invalid HTTP status",
            "HTTP/1.1 200 OK\r\nX: " + "a".repeat(65_536) + "\r\n\r\n" to "HTTP headers too large",
            "HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\nabc" to "truncated HTTP body",
            head + "3\r\nabc" to "truncated chunk",
            head + "3\r\nabcX\r\n0\r\n\r\n" to "invalid chunk ending",
            head + "zz\r\nabc\r\n" to "invalid chunk size",
            head + "3\r\nabc\r\n" to "invalid chunk header",
            // A size that overflows the range check or is negative must not slip past it.
            head + "7fffffff\r\nabc\r\n0\r\n\r\n" to "truncated chunk",
            head + "-2\r\nabc\r\n0\r\n\r\n" to "invalid chunk size",
            "HTTP/1.1 200 OK\r\n\r\n" + "a".repeat(2_097_153) to "HTTP body too large",
        ).forEach { (text, message) ->
            assertEquals(message, assertThrows(IOException::class.java) { parse(text) }.message)
        }
    }
}
