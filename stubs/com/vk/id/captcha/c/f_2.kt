// Stand-in for the VK ID sign-in SDK (com.vk.id), which is not served: it signs nobody in.
package com.vk.id.captcha.c

import actions.ValueChangeAction

/** Captcha callback of the SDK; does nothing. */
class f_2 {
    companion object {
        @JvmStatic
        fun a(action: ValueChangeAction, values: ArrayList<String>): Any? = Unit
    }
}
