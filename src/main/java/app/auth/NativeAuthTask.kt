/*
 * Runs one of four jobs chosen by taskKind, casting the three untyped constructor values to the
 * types that job expects. Kind 0 passes its values to g_2.b. Kind 1 starts an EmojiCompat metadata
 * load on the supplied executor. Kind 2 shows a linked-account toast. Any other kind finalizes a
 * native Google or VK sign-in with the relay server, saves the result in VpnPrefs, and posts the
 * outcome to the UI thread.
 */
package app.auth

import app.util.findFontProvider
import app.emoji.ConfigProfile
import app.emoji.InitCallbackAdapter
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoader
import androidx.emoji2.text.EmojiCompat.MetadataRepoLoaderCallback
import app.vpn.ActionRunnable
import app.vpn.RelayApiClient
import app.vpn.SignInResultRunnable
import app.vpn.VpnLogger
import app.vpn.VpnPrefs
import app.net.NetworkClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.Toast
import com.vk.id.captcha.web.g_2
import com.soltanex.MainActivity
import org.json.JSONObject
import java.util.concurrent.ThreadPoolExecutor

class NativeAuthTask(
    val input: Any?,
    val target: Any?,
    val extra: Any?,
    val taskKind: Int,
) : Runnable {
    override fun run() {
        when (taskKind) {
            0 -> {
                // The three values are cast before the call, so a value of the wrong type throws
                // here, before g_2.b runs.
                g_2.b(
                    input as WebResourceRequest,
                    target as g_2,
                    extra as WebResourceResponse,
                )
            }
            1 -> {
                val client = input as NetworkClient
                val callback = target as MetadataRepoLoaderCallback
                val executor = extra as ThreadPoolExecutor
                try {
                    // A missing provider is turned into an exception so that it takes the same
                    // catch path as a load failure.
                    val provider = findFontProvider(client.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val loader = provider.value as ConfigProfile
                    // The provider's value is used both as a ConfigProfile and as a
                    // MetadataRepoLoader. Its executor field is set under its lock before load is
                    // called.
                    synchronized(loader.lock) {
                        loader.executor = executor
                    }
                    (provider.value as MetadataRepoLoader).load(InitCallbackAdapter(callback, executor))
                } catch (th: Throwable) {
                    // Any Throwable, including a failed cast, goes to the callback, and the
                    // executor is then shut down.
                    callback.onFailed(th)
                    executor.shutdown()
                }
            }
            2 -> {
                val providerName = input as String
                val activity = target as MainActivity
                val finalName = extra as String
                // The label reads Google only when providerName is exactly "google"; every other
                // value shows VK.
                Toast.makeText(
                    activity,
                    "Привязано к ${if (providerName == "google") "Google" else "VK"}: $finalName",
                    Toast.LENGTH_LONG,
                ).show()
                activity.checkLinkStatus()
            }
            else -> {
                // This is an unchecked cast. Each callback entry becomes a string field of the
                // request body.
                val callbackData = input as Map<String, String>
                val activity = target as MainActivity
                val providerName = extra as String
                try {
                    var finalName = ""
                    var ownerUserId = 0L
                    val body = JSONObject().apply {
                        for ((k, v) in callbackData) {
                            put(k, v)
                        }
                        // The device field is put after the callback entries, so it replaces any
                        // "device" key that came from the callback.
                        put("device", activity.hwid)
                    }
                    val finalizeResp = RelayApiClient(NetworkClient(activity, 3))
                    val resp = finalizeResp.post(
                        "/api/apk/auth/$providerName/finalize",
                        activity.hwid,
                        body.toString().toByteArray(),
                    )
                    // With no response, code is -1 and the text is empty. Prefs stay unchanged,
                    // but the result runnable is still posted.
                    val code = resp?.code ?: -1
                    val responseText = resp?.bodyText() ?: ""
                    VpnLogger.logInfo("finalizeNativeAuth $providerName -> $code")
                    if (code == 200) {
                        try {
                            // Only the span from the first '{' to the last '}' is parsed, so
                            // surrounding noise is dropped. For example, x{"a":1}y gives start 1
                            // and end 7, and the parsed text is {"a":1}.
                            val start: Int = responseText.indexOf('{')
                            val end: Int = responseText.lastIndexOf('}')
                            if (start >= 0 && end > start) {
                                val json = JSONObject(responseText.substring(start, end + 1))
                                ownerUserId = json.optLong("owner_user_id", 0)
                                try {
                                    finalName = json.optString("name", "")
                                } catch (e: Exception) {
                                    VpnLogger.logWarning("finalize parse: ${e.message}")
                                }
                            }
                        } catch (e: Exception) {
                            // A parse failure leaves the owner id at 0, yet the account is still
                            // marked linked below.
                            ownerUserId = 0L
                            VpnLogger.logWarning("finalize parse: ${e.message}")
                        }
                        VpnPrefs.setLinked(true)
                        // The global owner id is updated only when it is positive, but the
                        // provider's own keys always get the id and name, even 0 and "".
                        if (ownerUserId > 0) VpnPrefs.setOwnerUserId(ownerUserId)
                        if (providerName == "google") {
                            VpnPrefs.prefs.edit().putLong("google_account_user_id", ownerUserId).apply()
                            VpnPrefs.prefs.edit().putString("google_account_name", finalName).apply()
                        } else {
                            VpnPrefs.prefs.edit().putLong("vk_account_user_id", ownerUserId).apply()
                            VpnPrefs.prefs.edit().putString("vk_account_name", finalName).apply()
                        }
                    }
                    // Runs for every code, not only 200, so the activity sees failures as well.
                    activity.runOnUiThread(SignInResultRunnable(code, activity, providerName))
                } catch (e: Exception) {
                    VpnLogger.logError("finalizeNativeAuth error: ${e.message}")
                    // This catches errors from the request or from saving prefs, and posts
                    // ActionRunnable kind 28 on the UI thread instead.
                    activity.runOnUiThread(ActionRunnable(activity, 28))
                }
            }
        }
    }
}
