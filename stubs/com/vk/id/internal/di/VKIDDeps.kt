// Stand-in for the VK ID sign-in SDK (com.vk.id), which is not served: it signs nobody in.
package com.vk.id.internal.di

/** The SDK's dependency holder; holds nothing here. */
class VKIDDeps
