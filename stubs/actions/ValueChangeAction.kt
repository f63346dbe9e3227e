// Stand-in for the VK ID sign-in SDK's captcha value callback (not served).
package actions

/** Receives the values a VK ID captcha step picks; never called here. */
interface ValueChangeAction
