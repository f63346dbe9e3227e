// Stand-in for the VK ID sign-in SDK (com.vk.id), which is not served: it signs nobody in.
package com.vk.id.storage

import android.content.Context

/** The SDK's token storage; nothing is stored, as nobody is signed in. */
class InternalVKIDEncryptedSharedPreferencesStorage {
    companion object {
        @JvmStatic
        fun a(storage: InternalVKIDEncryptedSharedPreferencesStorage, context: Context): Any? = Unit
    }
}
