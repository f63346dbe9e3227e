package app.vpn

import android.app.AlertDialog
import com.soltanex.MainActivity

/**
 * Tells the owner, on a MainActivity in front, that a friend device has used up its traffic; once
 * closed it is not shown again for the session's [activity].
 */
fun TrafficFinishedDialog(activity: MainActivity, deviceId: Int, name: String, totalGb: Float) = activity.showInFront(null) {
    AlertDialog.Builder(it)
        .setTitle("Трафик закончился")
        .setMessage("Устройство «$name» израсходовало $totalGb ГБ")
        .setPositiveButton("OK") { _, _ -> activity.dismissedAlerts.value.add(deviceId) }
        .show()
}
