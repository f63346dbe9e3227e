package com.soltanex.neon

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.vpn.TunnelProfiles
import app.vpn.VpnPrefs
import com.soltanex.MainActivity

/** Subscription browser over the main layer; back closes it first of the modes. */
object SubscriptionBrowserMode {
    var isActive by mutableStateOf(false)
        private set
    fun open() { isActive = true }
    fun close() { isActive = false }
}

/** A tool sheet of the profile tab shown on its own layer; [tool] names it ("support", "about"). */
object MoreToolsMode {
    var isActive by mutableStateOf(false)
        private set
    var tool by mutableStateOf("")
        private set
    fun open(tool: String) { this.tool = tool; isActive = true }
    fun close() { isActive = false }
}

/** The stored tuning values the about sheet edits; read from prefs on open. */
object StoredConfigMode {
    val cc = mutableStateOf("")
    val hev = mutableStateOf("")
    val pace = mutableStateOf("")
    val xudp = mutableStateOf("")
    fun open() {
        cc.value = VpnPrefs.hysteriaCongestionMode
        hev.value = TunnelProfiles.resolveProfileName(VpnPrefs.prefs.getString("hev_diagnostic_profile", null))
        pace.value = VpnPrefs.prefs.getInt("submarine_post_interval_ms", 5).toString()
        xudp.value = VpnPrefs.prefs.getInt("submarine_xudp_concurrency", 16).toString()
    }
    /** NeonActivity calls it as the about sheet closes; the values stay until the next open. */
    fun close() {}
}

/** Binding the device to an account, the backup of the subscription. */
object ProfileBackupMode {
    var isActive by mutableStateOf(false)
        private set
    fun open() { isActive = true }
    fun close() { isActive = false }
}

/** The settings sheet (the profile editor) and the states it edits before they are applied. */
object ProfileEditorMode {
    var isProfileEditorActive by mutableStateOf(false)
        private set
    /** The app picker's status line and the unlink confirmation the settings sheet sets. */
    val pickerStatus = mutableStateOf("")
    val confirmUnlink = mutableStateOf(false)
    fun openProfileEditor() { isProfileEditorActive = true }
    fun closeProfileEditor() { isProfileEditorActive = false }
    fun discardProfileEdit() {
        pickerStatus.value = ""
        confirmUnlink.value = false
    }
}

/** Asks the main layer to show the market tab; the navigation graph handles and closes it. */
object HomeNavigationBrowserMode {
    var isActive by mutableStateOf(false)
        private set
    fun open() { isActive = true }
    fun close() { isActive = false }
}

object NavigationCoordinator {
    const val NEON_NAV_TAB_HOME = 0
    const val NEON_NAV_TAB_SERVERS = 1
    const val NEON_NAV_TAB_MARKET = 2
    const val NEON_NAV_TAB_PROFILE = 3

    var selectedNavTab by mutableIntStateOf(NEON_NAV_TAB_HOME)
        private set
    fun changeSelectedNavTab(tab: Int) { selectedNavTab = tab }
}

/**
 * The paywall check. It passes with an active subscription, or on a linked device with traffic
 * left (the mobile-only case of connect). Both come from what the backend reported into prefs, so
 * any change of those prefs recomposes the readers.
 */
object SubscriptionState {
    private val version = mutableIntStateOf(0)
    // Held here because SharedPreferences keeps its listeners only weakly.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> version.intValue++ }
    private var listeningOn: SharedPreferences? = null

    val paywallPassed: Boolean
        get() {
            version.intValue
            if (listeningOn !== VpnPrefs.prefs) {
                VpnPrefs.prefs.registerOnSharedPreferenceChangeListener(listener)
                listeningOn = VpnPrefs.prefs
            }
            return MainActivity.isSubscriptionActive() || (VpnPrefs.isLinked && VpnPrefs.remainingGb > 0f)
        }

    /** Re-reads the state after a check that may have changed it outside prefs. */
    fun changed() { version.intValue++ }
}
