// Stand-in for the VK ID sign-in SDK (com.vk.id), which is not served: it signs nobody in.
package com.vk.id.network.http.ssl

/** The SDK's TLS set-up; does nothing here. */
class SSLConfigurator {
    companion object {
        @JvmStatic
        fun a(configurator: SSLConfigurator): Any? = Unit
    }
}
