package app.vpn

import android.content.DialogInterface
import com.soltanex.MainActivity

/** The failure dialog's buttons: 0 connects through the Bunker, 1 runs the test again. */
class AlertChoiceListener(private val activity: MainActivity, private val choice: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        if (choice == 0) {
            VpnPrefs.setAutoSelectServer(false)
            VpnPrefs.setSelectedServerUid("bunker")
        }
        activity.connect()
    }
}
