/*
 * Implements a stateless one-argument function, chosen by kind, that serves as a converter,
 * predicate or log sink. The lower kinds pass p1 to library statics and return their result. Kinds
 * 16 and 17 format a byte as hex, and several kinds test the status of a ProtectedApiResponse with
 * different ranges. Kinds 22 to 27 pass a string to MyVpnService log methods.
 */
package app.soltanex.callbacks

import app.vpn.ProtectedApiResponse
import com.vk.id.VKID
import com.vk.id.internal.api.VKIDApiService
import com.vk.id.internal.auth.AuthActivity
import com.vk.id.internal.auth.`AuthActivity$handleStartAuth$1`
import com.vk.id.internal.auth.app.SilentAuthInfoUtils
import com.vk.id.internal.auth.app.SilentAuthServicesProvider
import com.vk.id.internal.auth.app.VkAuthProviderInfo
import com.vk.id.network.http.HttpResponse
import com.vk.id.network.http.UrlBuilder
import com.vk.id.network.util.CreateRequestKt
import com.soltanex.MyVpnService
import java.net.InetAddress

/** Лямбда с одним аргументом без захваченных значений; вариант выбирается по [kind]. */
class ResultPredicateFunction(
    val kind: Int,
) : (Any?) -> Any? {
    /**
     * Any kind not listed, including negative values, falls to the final branch, which accepts
     * only status 200.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> VKID.a(p1 as Throwable)
        1 -> VKIDApiService.c(p1 as HttpResponse)
        2 -> VKIDApiService.d(p1 as HttpResponse)
        3 -> AuthActivity.l(p1 as Throwable)
        4 -> AuthActivity.i(p1 as Throwable)
        5 -> AuthActivity.j(p1 as Throwable)
        6 -> AuthActivity.n(p1 as Throwable)
        7 -> AuthActivity.c(p1 as Throwable)
        8 -> AuthActivity.k(p1 as Throwable)
        9 -> AuthActivity.d(p1 as Throwable)
        10 -> `AuthActivity$handleStartAuth$1`.a(p1 as Throwable)
        11 -> SilentAuthInfoUtils.a(p1 as ByteArray)
        12 -> SilentAuthServicesProvider.a(p1 as VkAuthProviderInfo)
        13 -> UrlBuilder.a(p1 as Map.Entry<*, *>)
        14 -> CreateRequestKt.b(p1 as HttpResponse)
        15 -> CreateRequestKt.a(p1 as Map.Entry<*, *>)
        // Gives two lowercase hex digits. Example: 10 gives "0a", and -1 gives "ff", because
        // Formatter adds 256 to a negative Byte.
        16 -> String.format("%02x", p1 as Byte)
        17 -> String.format("%02x", p1 as Byte)
        // Any 2xx status passes. Example: 204 gives true and 301 gives false.
        18 -> (p1 as ProtectedApiResponse).code in 200..299
        19 -> {
            val r = p1 as ProtectedApiResponse
            // Stricter than kind 18: only 200 with a non-empty body passes. Both 204 and 200 with
            // an empty body give false.
            r.code == 200 && r.body.isNotEmpty()
        }
        20 -> (p1 as InetAddress).hostAddress
        // Accepts both 2xx and 3xx. Example: 399 gives true and 400 gives false.
        21 -> (p1 as ProtectedApiResponse).code in 200..399
        // Kinds 22 to 27 each send the line to a different MyVpnService log method and return that
        // method's result.
        22 -> MyVpnService.logXray(p1 as String)
        23 -> MyVpnService.logHev(p1 as String)
        24 -> MyVpnService.logCoreInfo(p1 as String)
        25 -> MyVpnService.logUdpPath(p1 as String)
        26 -> MyVpnService.logCoreWarning(p1 as String)
        27 -> MyVpnService.logCoreError(p1 as String)
        else -> (p1 as ProtectedApiResponse).code == 200
    }
}
