// Stand-in for the VK ID sign-in SDK (com.vk.id), which is not served: it signs nobody in.
package com.vk.id.internal.auth

import android.content.Intent

/** The SDK's sign-in screen; never started, since the stand-in signs nobody in. */
class AuthActivity {
    companion object {
        // The SDK's internal callbacks; with no SDK behind them they do nothing.
        @JvmStatic
        fun e(activity: AuthActivity, intent: Intent): Any? = Unit

        @JvmStatic
        fun c(error: Throwable): Any? = Unit

        @JvmStatic
        fun d(error: Throwable): Any? = Unit

        @JvmStatic
        fun i(error: Throwable): Any? = Unit

        @JvmStatic
        fun j(error: Throwable): Any? = Unit

        @JvmStatic
        fun k(error: Throwable): Any? = Unit

        @JvmStatic
        fun l(error: Throwable): Any? = Unit

        @JvmStatic
        fun n(error: Throwable): Any? = Unit
    }
}

/** Callbacks of the sign-in screen's start step; they do nothing. */
class `AuthActivity$handleStartAuth$1` {
    companion object {
        @JvmStatic
        fun a(error: Throwable): Any? = Unit

        @JvmStatic
        fun b(activity: AuthActivity, launcher: Any?): Any? = Unit
    }
}
