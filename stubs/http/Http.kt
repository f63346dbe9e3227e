// Stand-in for the crash reporter whose fragments the app carries (not served): plain pieces with
// the members SwitchRunnable case 7 calls.
package http

import java.io.Closeable
import net.HttpRequest

/** A request or part body. */
interface RequestBody {
    val contentType: String
    val bytes: ByteArray
}

class BytesBody(override val contentType: String, override val bytes: ByteArray) : RequestBody

class TextBody private constructor(override val contentType: String, override val bytes: ByteArray) : RequestBody {
    companion object {
        @JvmStatic
        fun create(contentType: String, text: String): TextBody = TextBody(contentType, text.toByteArray(Charsets.UTF_8))
    }
}

/** One part of a multipart body: a form field or a file. */
class Part(val name: String, val fileName: String?, val body: RequestBody)

/** A multipart/form-data body with [boundary] between its [parts]. */
class MultipartBody(val boundary: String, val parts: List<Part>) : RequestBody {
    override val contentType = "multipart/form-data; boundary=$boundary"
    override val bytes: ByteArray
        get() = buildString {
            for (part in parts) {
                append("--").append(boundary).append("\r\n")
                append("Content-Disposition: form-data; name=\"").append(part.name).append('"')
                if (part.fileName != null) append("; filename=\"").append(part.fileName).append('"')
                append("\r\nContent-Type: ").append(part.body.contentType).append("\r\n\r\n")
                append(String(part.body.bytes, Charsets.ISO_8859_1)).append("\r\n")
            }
            append("--").append(boundary).append("--\r\n")
        }.toByteArray(Charsets.ISO_8859_1)
}

class ResponseBody(val contentType: String?, val bytes: ByteArray)

class HttpResponse(val code: Int, val message: String, val body: ResponseBody) : Closeable {
    override fun close() {}
}

fun interface HttpClient {
    fun execute(request: HttpRequest): HttpResponse
}
