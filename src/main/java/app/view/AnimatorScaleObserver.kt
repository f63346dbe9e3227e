/*
 * Emits the global animator duration scale each time a signal arrives on the channel. It reads the
 * value again on every signal and falls back to 1 when the setting is absent.
 */
package app.view

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.provider.Settings
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector

class AnimatorScaleObserver(
    val resolver: ContentResolver,
    val settingUri: Uri,
    val observer: ContentObserver,
    val flow: ReceiveChannel<Unit>,
    val context: Context,
) {
    suspend operator fun invoke(scope: FlowCollector<Float>) {
        resolver.registerContentObserver(settingUri, false, observer)
        try {
            for (sr in flow) {
                val scale = Settings.Global.getFloat(
                    context.contentResolver,
                    Settings.Global.ANIMATOR_DURATION_SCALE,
                    1f,
                )
                scope.emit(scale)
            }
        } finally {
            // Runs even on cancellation or a failed emit, so the observer is never left
            // registered.
            resolver.unregisterContentObserver(observer)
        }
    }
}
