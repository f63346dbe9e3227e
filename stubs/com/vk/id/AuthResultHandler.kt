// Stand-in for the VK ID sign-in SDK (com.vk.id), which is not served: it signs nobody in.
package com.vk.id

/** Receives the outcome of a VK ID sign-in; the stand-in never produces one. */
class AuthResultHandler {
    companion object {
        @JvmStatic
        fun a(handler: AuthResultHandler, next: () -> Any?, error: Throwable): Any? = Unit
    }
}
