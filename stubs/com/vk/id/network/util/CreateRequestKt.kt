// Stand-in for the VK ID sign-in SDK (com.vk.id), which is not served: it signs nobody in.
package com.vk.id.network.util

import com.vk.id.network.http.HttpResponse

/** Request helpers of the SDK; the callbacks do nothing. */
object CreateRequestKt {
    @JvmStatic
    fun a(entry: Map.Entry<*, *>): Any? = Unit

    @JvmStatic
    fun b(response: HttpResponse): Any? = Unit
}
