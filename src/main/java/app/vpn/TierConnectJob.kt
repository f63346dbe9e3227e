/*
 * Starts one tier's connection optimistically. After the probe job ends, it stops all services and
 * then starts one of two things: the first autoselect submarine server that is not legacy-flagged,
 * or the lowest-ping Hysteria candidate. Cancellation, the activity's generation and the user's on
 * switch are re-checked after each suspension, and each early return clears connectPending. A
 * started tunnel is committed at once with UI, timers and health probing, while a failed start
 * hands off to tierChecker.
 */
package app.vpn

import com.soltanex.MainActivity
import com.soltanex.VpnTileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * connectTierOptimistic — tryAll=false (один конфиг) или
 * tryAll=true (лучший по пингу из всех). Сбрасывает [MainActivity.connectPending] при каждом возврате;
 * на провале старта — каскад tierChecker().
 */
internal suspend fun CoroutineScope.connectTierOptimistic(
    probeJob: Job?,
    act: MainActivity,
    tryAll: Boolean,
    candidates: List<ServerInfo>,
    tierName: String
) {
    // Stays false only on the submarine path, when no eligible server exists or its inline start
    // returns false; the Hysteria branch always sets it.
    var started = false
    // A failed probe job is ignored here; the isActive check that follows still stops the connect
    // if this coroutine itself was cancelled.
    try { probeJob?.join() } catch (_: Exception) { }
    if (!isActive) { act.connectPending = false; return }
    // generation сменился — эти кандидаты уже не наши.
    if (!act.isGenerationCurrent()) { act.connectPending = false; return }
    if (!VpnPrefs.isVpnUserWantsOn) { act.connectPending = false; return }

    act.stopAllServices()
    delay(400)
    if (!isActive) { act.connectPending = false; return }
    if (!act.isGenerationCurrent()) { act.connectPending = false; return }
    if (!VpnPrefs.isVpnUserWantsOn) { act.connectPending = false; return }

    if (!tryAll) {
        val first = act.submarineServers
            .firstOrNull { it.snapshot.autoselect && !it.snapshot.isLegacyFlagged() }
        if (first != null && MainActivity.startSubmarineInline(act, first)) {
            act.vpnMode = VpnMode.SUBMARINE
            act.currentProfile = null
            VpnPrefs.setActiveServerName(first.snapshot.name)
            VpnPrefs.setLastCascadeStep("submarine_h2")
            started = true
        }
    } else {
        // All candidates are probed concurrently, negative ping results are dropped and the
        // smallest wins: pings 120, -1 and 80 pick the 80 ms server; if none is non-negative, the
        // first candidate is used.
        val best = candidates
            .map { async { act.probeConnection(it) } }
            .awaitAll()
            .filter { it.second >= 0L }
            .minByOrNull { it.second }?.first
            ?: candidates.first()
        MainActivity.startHysteriaInline(act, best)
        act.vpnMode = VpnMode.HYSTERIA
        act.setSessionServer(best)
        VpnPrefs.setActiveServerName(best.name)
        VpnPrefs.setLastCascadeStep("hysteria")
        act.updateServiceNotification("⚡ Hysteria")
        started = true
    }

    // Повторная проверка после последней suspend-точки — до коммита или каскада
    if (!isActive) { act.connectPending = false; return }
    if (!act.isGenerationCurrent()) { act.connectPending = false; return }
    if (!VpnPrefs.isVpnUserWantsOn) { act.connectPending = false; return }
    if (!started) {
        VpnLogger.logWarning("connectTierOptimistic($tierName): старт тира не удался → каскад-фолбэк")
        act.connectPending = false
        // Launched in a new IO scope, so tierChecker is not a child of this coroutine.
        CoroutineScope(Dispatchers.IO).launch { act.tierChecker() }
        return
    }

    // Оптимистичное подключение: commit сразу, пробы прошли в параллель (probeJob уже отработал выше)
    VpnPrefs.setLastCascadeStepAt(System.currentTimeMillis())
    act.started = false
    act.tunnelUp = true
    act.connectPending = false
    MainActivity.applyStateToUi(act, true, false, 2)
    act.startTimers()
    MainActivity.startHealthProbing(act)
    VpnTileService.requestTileRefresh(act)
    VpnLogger.logInfo("connectTierOptimistic($tierName): committed ${act.vpnMode.name} — пробы ПОВЕРХ (health)")
}
