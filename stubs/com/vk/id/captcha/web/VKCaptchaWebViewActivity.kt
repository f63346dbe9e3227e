// Stand-in for the VK ID sign-in SDK (com.vk.id), which is not served: it signs nobody in.
package com.vk.id.captcha.web

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import org.json.JSONObject

/** The SDK's captcha screen; never shown, so its callbacks do nothing. */
class VKCaptchaWebViewActivity {
    companion object {
        @JvmStatic
        fun k(activity: VKCaptchaWebViewActivity, token: String): Any? = Unit
    }
}

/** Captcha page message handler of the SDK; does nothing. */
class e_2 {
    companion object {
        @JvmStatic
        fun b(message: JSONObject, handler: e_2): Any? = Unit
    }
}

/** Captcha web view client of the SDK; does nothing. */
class g_2 {
    companion object {
        @JvmStatic
        fun b(request: WebResourceRequest, client: g_2, response: WebResourceResponse): Any? = Unit

        @JvmStatic
        fun c(client: g_2, error: WebResourceError): Any? = Unit
    }
}
