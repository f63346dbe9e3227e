package app.vpn

import com.soltanex.MainActivity
import kotlinx.coroutines.delay

/**
 * After a short delay, restarts the cascade if the VPN should be on and no cascade is running.
 */
suspend fun MainActivity.tierChecker() {
    delay(300)
    // Skip if a newer generation started during the delay.
    if (!isGenerationCurrent()) return
    if (VpnPrefs.isVpnUserWantsOn && !isCascadeRunning()) {
        startCascade("tier-fail", false)
    }
}
