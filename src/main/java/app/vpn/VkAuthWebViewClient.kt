package app.vpn

import android.app.AlertDialog
import android.app.Dialog
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.soltanex.MainActivity
import java.util.Locale
import kotlin.jvm.internal.Ref

class VkAuthWebViewClient(
    private val dialogRef: Ref.ObjectRef<Dialog?>,
    private val onToken: (String) -> Unit,
    private val activity: MainActivity,
    private val hostList: Set<String>
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val allowedHosts = hostList
        val dialogRef = dialogRef
        val url = request?.url?.toString() ?: return false
        if (url.startsWith("https://oauth.vk.com/blank.html")) {
            // The token comes in the URL fragment. Swapping "#" for "?" lets getQueryParameter
            // read it, e.g. blank.html#access_token=abc becomes blank.html?access_token=abc.
            val uri = Uri.parse(url.replace("#", "?"))
            val token = uri.getQueryParameter("access_token")?.takeIf { it.isNotEmpty() }
            if (token != null) {
                VpnLogger.instance.logInfo("VK OAuth: got access_token")
                dialogRef.element?.dismiss()
                onToken(token)
            } else {
                VpnLogger.instance.logWarning("VK OAuth: redirect did not contain an accepted token")
                dialogRef.element?.dismiss()
                Toast.makeText(activity, "Авторизация не удалась", Toast.LENGTH_SHORT).show()
            }
            // The redirect is always consumed, with or without a token, so blank.html itself never
            // loads.
            return true
        }
        // Block intent scheme
        if (url.startsWith("intent://")) {
            VpnLogger.instance.logWarning("VK OAuth: blocked intent scheme")
            return true
        }
        // HTTPS host whitelist: an allowed host or one of its subdomains
        val uri = Uri.parse(url)
        if (uri.scheme == "https") {
            val host = uri.host?.lowercase(Locale.ROOT)
            // The leading dot lets subdomains match, but not a host that only ends with the same
            // letters.
            if (host != null && allowedHosts.any { host == it || host.endsWith(".$it") }) {
                return false
            }
        }
        // Reached for non-https schemes, URLs without a host, and hosts outside the list.
        VpnLogger.instance.logWarning("VK OAuth: blocked navigation host")
        return true
    }
}

/**
 * VK sign-in for the Bunker: VK's OAuth page in a dialog. The token VK hands back on blank.html
 * is kept as bunker_vk_token and the Bunker starts with it. This build carries no VK app id, so
 * VK itself refuses the sign-in; "Отмена" leaves the Bunker unstarted.
 */
fun startVkAuth(activity: MainActivity) {
    val dialogRef = Ref.ObjectRef<Dialog?>()
    val web = WebView(activity)
    web.settings.javaScriptEnabled = true
    web.webViewClient = VkAuthWebViewClient(dialogRef, { token ->
        VpnPrefs.prefs.edit().putString("bunker_vk_token", token).apply()
        activity.startGeneralMode()
    }, activity, setOf("vk.com", "vk.ru"))
    web.loadUrl("https://oauth.vk.com/authorize?display=mobile&redirect_uri=https://oauth.vk.com/blank.html&response_type=token&scope=offline")
    dialogRef.element = AlertDialog.Builder(activity).setView(web).setNegativeButton("Отмена", null).show()
}
