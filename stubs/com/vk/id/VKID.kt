// Stand-in for the VK ID sign-in SDK (com.vk.id), which is not served: it signs nobody in.
package com.vk.id

import android.app.Activity
import com.vk.id.internal.di.VKIDDeps

/** Entry point of VK ID sign-in; [authorize] always reports that sign-in is unavailable. */
class VKID private constructor() {

    /** Reports failure by throwing: no VK ID service is present, so nobody is signed in. */
    fun authorize(activity: Activity, handler: AuthResultHandler) {
        throw IllegalStateException("VK ID sign-in is not available")
    }

    companion object {
        @JvmStatic
        val instance = VKID()

        // The SDK's internal callbacks; with no SDK behind them they do nothing.
        @JvmStatic
        fun a(error: Throwable): Any? = Unit

        @JvmStatic
        fun b(deps: VKIDDeps): Any? = Unit

        @JvmStatic
        fun c(deps: VKIDDeps, vkid: VKID): Any? = Unit
    }
}
