/*
 * Watches a running tunnel and calls MainActivity.startReconnect once a failure has been confirmed
 * over several ticks. healthProbeLoop runs one tick about every 10 seconds. SUBMARINE mode is
 * judged only by byte flow in checkSubmarine; other modes use a SOCKS probe in checkActiveProbe,
 * and burstProbe retries before a DEAD verdict ends in a reconnect. Strike counters and the SOCKS
 * silence timer live on the activity, so they persist between ticks, and each branch resets the
 * ones it does not use. A reconnect path is reached only after checking that no reconnect, pending
 * connect, fast switch or cascade is in progress.
 */
package app.vpn

import com.soltanex.MainActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import vpnr.Vpnr

/**
 * Health-probe: каждые 10с проверяет тоннель (байт-флоу и SOCKS-пробу) и при
 * подтверждённой смерти запускает реконнект.
 */
suspend fun healthProbeLoop(activity: MainActivity, scope: CoroutineScope) {
    // The first tick comes 3s after the loop starts.
    delay(3000)
    // Unlike the skip conditions, checkingLink, a stale generation or a stopped tunnel end the
    // loop rather than skip a tick.
    while (scope.isActive && (activity.started || activity.tunnelUp) && !activity.checkingLink && activity.isGenerationCurrent()) {
        try {
            if (!shouldSkipProbe(activity)) {
                if (activity.vpnMode == VpnMode.SUBMARINE) {
                    checkSubmarine(activity)
                } else {
                    checkActiveProbe(activity)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation stops the loop instead of being logged and
            // swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            // Any other failure costs only this tick, and the loop carries on.
            VpnLogger.e("HealthProbe exception: ${e.message}")
        }
        // The delay counts from the end of the tick, so the period is 10s plus the tick's own
        // time, which is up to 4.5s more when burstProbe runs.
        delay(10000)
    }
}

private fun checkSubmarine(activity: MainActivity) {
    // SUBMARINE never uses the SOCKS probe, so these counters are cleared and do not carry stale
    // values into another mode.
    activity.probeFailStrikes = 0
    activity.socksSilentSinceMillis = 0L
    if (!MainActivity.isDownlinkFlowing(activity)) {
        activity.downlinkStrikes++
        VpnLogger.w("HealthProbe[SUBMARINE]: byte-judge dead страйк #${activity.downlinkStrikes} (TX течёт / RX стоит)")
        // Strikes reset only on a tick that sees downlink flowing. While the activity is busy, the
        // count keeps rising, and the reconnect fires on the first idle tick with 2 or more.
        if (activity.downlinkStrikes >= 2 && isIdle(activity)) {
            activity.downlinkStrikes = 0
            VpnLogger.w("HealthProbe[SUBMARINE]: downlink dead (2×) -> реконнект")
            // The cached route and its time are reset before each reconnect here and in
            // checkActiveProbe.
            VpnPrefs.setCachedRoute("")
            VpnPrefs.setCachedRouteTime(0L)
            activity.startReconnect("downlink-dead")
        }
        return
    }
    activity.downlinkStrikes = 0
    val now = System.currentTimeMillis()
    // lastWifiUpgradeMillis allows at most one upgrade per 120s. With the last one at t=0, a tick
    // at 100s does nothing and a tick at 130s upgrades.
    if (activity.isOnWifi() && activity.isHysteriaUpgradeAllowed()
        && now - activity.lastWifiUpgradeMillis >= 120_000L && isIdle(activity)) {
        activity.lastWifiUpgradeMillis = now
        VpnLogger.i("HealthProbe[SUBMARINE]: Wi-Fi -> периодический upgrade на истерию")
        VpnPrefs.setCachedRoute("")
        VpnPrefs.setCachedRouteTime(0L)
        activity.startReconnect("health-wifi-upgrade")
    }
}

private suspend fun checkActiveProbe(activity: MainActivity) {
    when (MainActivity.probeSocks()) {
        TunnelHealth.ALIVE -> {
            activity.probeFailStrikes = 0
            activity.socksSilentSinceMillis = 0L
            if (MainActivity.isDownlinkFlowing(activity)) {
                activity.downlinkStrikes = 0
                val now = System.currentTimeMillis()
                // Outside SUBMARINE, only a current profile whose type is "x5" counts as a
                // fallback eligible for the Wi-Fi upgrade; a null profile does not.
                val isFallback = if (activity.vpnMode != VpnMode.SUBMARINE) {
                    activity.currentProfile?.type == "x5"
                } else {
                    true
                }
                if (activity.isOnWifi() && activity.isHysteriaUpgradeAllowed() && isFallback
                    && now - activity.lastWifiUpgradeMillis >= 120_000L && isIdle(activity)) {
                    activity.lastWifiUpgradeMillis = now
                    VpnLogger.i("HealthProbe: Wi-Fi + fallback (mode=${activity.vpnMode.name}) -> периодический upgrade на истерию")
                    VpnPrefs.setCachedRoute("")
                    VpnPrefs.setCachedRouteTime(0L)
                    activity.startReconnect("health-wifi-upgrade")
                }
                return
            }
            // The probe is ALIVE but no downlink is flowing. PORT_CLOSED or DEAD ticks in between
            // leave downlinkStrikes untouched; only a flowing ALIVE tick resets it.
            activity.downlinkStrikes++
            VpnLogger.w("HealthProbe: downlink-black-hole страйк #${activity.downlinkStrikes} (проба=ALIVE, но hev RX заморожен при растущем TX, mode=${activity.vpnMode.name})")
            if (activity.downlinkStrikes >= 2 && isIdle(activity)) {
                activity.downlinkStrikes = 0
                VpnLogger.w("HealthProbe: downlink black-hole подтверждён (2× подряд) -> реконнект/каскад")
                VpnPrefs.setCachedRoute("")
                VpnPrefs.setCachedRouteTime(0L)
                activity.startReconnect("downlink-dead")
            }
        }
        TunnelHealth.PORT_CLOSED -> {
            activity.probeFailStrikes = 0
            val now = System.currentTimeMillis()
            // The timer starts on the first closed tick and is cleared by ALIVE or DEAD, so it
            // measures one unbroken closed spell.
            if (activity.socksSilentSinceMillis == 0L) {
                activity.socksSilentSinceMillis = now
            }
            val silentMs = now - activity.socksSilentSinceMillis
            // With roughly 10s ticks, the spell reads 0, 10, 20 and then 30s, so the reconnect
            // comes on about the fourth closed tick in a row.
            if (silentMs >= 25_000L) {
                VpnLogger.w("HealthProbe: SOCKS-порт молчит ${silentMs / 1000}s (>25s) — форк реально мёртв -> реконнект")
                activity.socksSilentSinceMillis = 0L
                activity.startReconnect("health-port-dead")
                return
            }
            VpnLogger.w("HealthProbe: SOCKS-порт не слушает ${silentMs / 1000}s (форк рестартует?) — ждём, НЕ реконнект")
        }
        TunnelHealth.DEAD -> {
            activity.socksSilentSinceMillis = 0L
            // ALIVE and PORT_CLOSED ticks clear this counter, so two DEAD ticks in a row are
            // needed.
            activity.probeFailStrikes++
            VpnLogger.w("HealthProbe: active-probe fail #${activity.probeFailStrikes} (mode=${activity.vpnMode.name})")
            if (activity.probeFailStrikes >= 2) {
                activity.probeFailStrikes = 0
                if (activity.vpnMode == VpnMode.HYSTERIA) {
                    try {
                        // In HYSTERIA mode, a warm-up runs before the burst retries.
                        Vpnr.warmHysteria()
                    } catch (e: Exception) {
                        // прогрев необязателен, ошибки игнорируются
                    }
                }
                burstProbe(activity)
            }
        }
    }
}

// Три повторные пробы с шагом 1.5с; реконнект только если тоннель так и не ожил.
private suspend fun burstProbe(activity: MainActivity) {
    var recovered = false
    for (attempt in 1..3) {
        delay(1500)
        // Besides a probe returning ALIVE, a stopped tunnel, or any reconnect, connect, switch,
        // link check or cascade under way, also ends the burst without reconnecting, leaving that
        // work to proceed.
        if (!(activity.started || activity.tunnelUp) || activity.reconnecting || activity.connectPending
            || activity.fastSwitching || activity.checkingLink || activity.isCascadeRunning()
            || MainActivity.probeSocks() == TunnelHealth.ALIVE) {
            recovered = true
            break
        }
    }
    if (recovered) {
        VpnLogger.i("HealthProbe: туннель сам пере-дозвонился (mode=${activity.vpnMode.name}) — без каскада")
        return
    }
    VpnLogger.w("HealthProbe: burst-проба (3x1.5с) не ожила -> реконнект")
    activity.startReconnect("health")
}

/**
 * Guard checked before reconnects, so that a health reconnect does not start on top of one already
 * in progress.
 */
private fun isIdle(activity: MainActivity) =
    !activity.reconnecting && !activity.connectPending &&
    !activity.fastSwitching && !activity.isCascadeRunning()

/**
 * The opposite of isIdle, or within the 15s grace after connect start: the tick is skipped.
 */
private fun shouldSkipProbe(activity: MainActivity) =
    System.currentTimeMillis() - activity.connectStartMillis < 15_000L ||
    activity.reconnecting || activity.connectPending ||
    activity.fastSwitching || activity.isCascadeRunning()
