/*
 * Applies a server the user picked by hand. It stores the server's uid with auto-select off, bumps
 * a version counter and marks the view model as loading. It then starts MainActivity with an
 * intent that asks it to apply the selection and connect.
 */
package app.vpn.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import app.vpn.VpnPrefs
import com.soltanex.MainActivity

class SelectionApplier(
  private val viewModel: AppViewModel,
  private val context: Context,
  private val busy: MutableState<Boolean>,
  private val version: MutableState<Int>,
) : (String) -> Unit {
  override fun invoke(uid: String) {
    VpnPrefs.setSelectedServerUid(uid)
    VpnPrefs.setAutoSelectServer(false)
    busy.value = false
    // Incrementing the version gives observers a new value even when the same uid is picked twice.
    version.value += 1
    viewModel.loading.value = true
    viewModel.lastAttemptTime = System.currentTimeMillis()
    val service = Intent(context, MainActivity::class.java).apply {
      action = "com.soltanex.NEON_APPLY_SELECTION"
      putExtra("neon_selection_uid", uid)
      putExtra("neon_selection_auto", false)
      putExtra("neon_connect_after", true)
      addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
    }
    context.startActivity(service)
  }
}
