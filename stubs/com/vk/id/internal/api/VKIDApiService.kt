// Stand-in for the VK ID sign-in SDK (com.vk.id), which is not served: it signs nobody in.
package com.vk.id.internal.api

import com.vk.id.network.http.HttpResponse

/** The SDK's API calls; the response handlers do nothing. */
class VKIDApiService {
    companion object {
        @JvmStatic
        fun c(response: HttpResponse): Any? = Unit

        @JvmStatic
        fun d(response: HttpResponse): Any? = Unit
    }
}
