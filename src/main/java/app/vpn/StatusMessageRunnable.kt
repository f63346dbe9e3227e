package app.vpn

import android.widget.TextView
import androidx.core.content.ContextCompat
import app.soltanex.R
import com.soltanex.MainActivity

/** Shows [text] in the status line (R.id.vpnr) in the colour [colorRes]; runs on the main thread. */
class StatusMessageRunnable(
    private val activity: MainActivity,
    private val text: String,
    private val colorRes: Int,
) : Runnable {
    override fun run() {
        val status = activity.findViewById<TextView>(R.id.vpnr) ?: return
        status.text = text
        status.setTextColor(ContextCompat.getColor(activity, colorRes))
    }
}
