package app.vpn.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.awaitCancellation

/** NeonActivity's view model: the measured height of the bottom bar, for sheets laid over it. */
class NeonViewModel : ViewModel() {
    val bottomNavHeightPx = mutableIntStateOf(0)

    fun setBottomNavHeightPx(px: Int) { bottomNavHeightPx.intValue = px }

    /** Suspends until the caller's job is cancelled. */
    suspend fun awaitForever(): Nothing = awaitCancellation()
}
