/*
 * Runs a one-shot update check when no URL is already known. It does an IO precheck, counts the
 * launch, starts the check activity once per process, then polls up to 30 times, 2 s apart (about
 * 60 s), keeping the first non-null result from `readPendingUpdate`.
 */
package app.vpn.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import com.soltanex.MainActivity
import com.soltanex.neon.NeonActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class UpdateCheckLoop(
    private val existingUrl: String?,
    private val context: Context,
    private val launchCount: MutableState<Int>,
    private val pendingUpdate: MutableState<AppUpdate?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        if (existingUrl != null) {
            return
        }

        // Suspends until `UpdatePrecheck` has finished on the IO dispatcher, so the counter and
        // intent below run only after it.
        withContext(Dispatchers.IO, UpdatePrecheck(context))

        launchCount.value += 1

        // The static flag lets the intent fire at most once while it stays set, however many times
        // this loop runs.
        if (!NeonActivity.updateCheckStarted) {
            NeonActivity.updateCheckStarted = true
            // Any failure from `startActivity` is swallowed, and polling continues regardless.
            runCatching {
                val intent = Intent(context, MainActivity::class.java).apply {
                    action = "com.soltanex.NEON_CHECK_UPDATE"
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }
                context.startActivity(intent)
            }
        }

        // Poll for the config every 2 s, at most 30 times
        var attempt = 0

        while (attempt < 30) {
            delay(2000L)

            // Once a value is stored, later iterations skip the read, but the loop still runs all
            // 30 delays.
            if (pendingUpdate.value == null) {
                readPendingUpdate(context)?.let { config ->
                    pendingUpdate.value = config
                }
            }

            attempt += 1
        }
    }
}
