package app.vpn

import android.app.AlertDialog
import com.soltanex.MainActivity

/** Tells the owner that a friend device has used up its traffic; once closed it is not shown again. */
class TrafficFinishedDialog(
    private val activity: MainActivity,
    private val deviceId: Int,
    private val name: String,
    private val totalGb: Float,
) {
    fun show() {
        AlertDialog.Builder(activity)
            .setTitle("Трафик закончился")
            .setMessage("Устройство «$name» израсходовало $totalGb ГБ")
            .setPositiveButton("OK") { _, _ -> activity.dismissedAlerts.value.add(deviceId) }
            .show()
    }
}
