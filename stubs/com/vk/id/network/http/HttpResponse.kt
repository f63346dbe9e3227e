// Stand-in for the VK ID sign-in SDK (com.vk.id), which is not served: it signs nobody in.
package com.vk.id.network.http

/** A response of the SDK's HTTP client; never produced here. */
class HttpResponse

/** Builds the SDK's request URLs; the entry callback does nothing. */
object UrlBuilder {
    @JvmStatic
    fun a(entry: Map.Entry<*, *>): Any? = Unit
}
