package app.vpn

import com.soltanex.MainActivity
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** Coroutine body: whether the switched tunnel reaches the internet. [continuation] is not used. */
class VerifyConnectionCoroutine(
    private val activity: MainActivity,
    continuation: Continuation<*>?,
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = MainActivity.verifySwitchConnectivity(activity)
}
