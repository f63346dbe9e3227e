package app.vpn

import android.content.DialogInterface
import android.view.View
import com.soltanex.MainActivity
import kotlin.jvm.internal.Ref

/**
 * Runs on the main dispatcher: re-enables the positive button and, for success, hides
 * the middle button; for failure, re-enables the middle button. Swallows
 * any exception.
 */
class DialogButtonUpdater(
    private val activity: MainActivity,
    private val success: Ref.BooleanRef,
) {
    fun run() {
        try {
            // A null dialog or button turns each step into a no-op instead of throwing.
            val btn = activity.progressDialog?.getButton(DialogInterface.BUTTON_POSITIVE)
            btn?.isEnabled = true
            // The flag is read when this runs on the main dispatcher, so it sees the value the
            // uploader set before dispatching.
            if (success.element) {
                val mid = activity.progressDialog?.getButton(DialogInterface.BUTTON_NEUTRAL)
                mid?.visibility = View.GONE
            } else {
                val mid = activity.progressDialog?.getButton(DialogInterface.BUTTON_NEUTRAL)
                mid?.isEnabled = true
            }
        } catch (_: Exception) {
        }
    }
}
