/*
 * Fetches the subscription for a token from /sub2/ and passes the status code, plus the body only
 * on a 200, to FriendActivationCoroutine on the main thread. Any exception shows a network error
 * toast instead.
 */
package app.vpn

import app.net.NetworkClient
import com.soltanex.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubscriptionFetcher(private val activity: MainActivity, private val token: String) {
    suspend fun fetch() {
        try {
            val resp = RelayApiClient(NetworkClient(activity, 3)).get(
                path = "/sub2/$token",
                hwid = activity.hwid,
                // The backend's refusals (blocked, unknown, revoked) are answers too.
                responseAcceptable = { it.code == 200 && it.bodyText().startsWith("n|") || it.code in listOf(403, 404, 410) }
            )
            val rc = resp?.code
            // A non-200 code passes an empty body. A null response gives rc null and an empty
            // body.
            val raw = if (resp?.code == 200) resp.bodyText() else ""
            withContext(Dispatchers.Main) {
                FriendActivationCoroutine(rc, activity, token, raw).run()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                LongNetworkErrorToast(activity, e, null).invoke(this, null)
            }
        }
    }
}
