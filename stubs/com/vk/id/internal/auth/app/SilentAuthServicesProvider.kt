// Stand-in for the VK ID sign-in SDK (com.vk.id), which is not served: it signs nobody in.
package com.vk.id.internal.auth.app

import android.content.pm.ResolveInfo

/** Finds VK apps that could sign in silently; the stand-in finds none and does nothing. */
class SilentAuthServicesProvider {
    companion object {
        @JvmStatic
        fun a(info: VkAuthProviderInfo): Any? = Unit

        @JvmStatic
        fun c(provider: SilentAuthServicesProvider, services: List<*>, info: ResolveInfo): Any? = Unit
    }
}

/** An app that offers VK sign-in. */
class VkAuthProviderInfo

/** Helpers over an app's signing data; they do nothing. */
object SilentAuthInfoUtils {
    @JvmStatic
    fun a(bytes: ByteArray): Any? = Unit
}
