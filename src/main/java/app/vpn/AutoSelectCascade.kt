/*
 * Picks and connects a VPN server by walking an ordered list of named steps, each of which tries a
 * filtered, ping-sorted group of servers until one passes a connectivity check. invoke loads the
 * cached config and gets VPN consent. It then builds candidate lists from activity.appServers by
 * type, transport, hasVpnrTag and the user's selection, and hands each step to runCascadeStep,
 * which calls tryConnectServer or trySubmarine for each server. A successful step is saved with a
 * timestamp so that a later run off Wi-Fi can start from it, and exhausting every step clears that
 * record. State is shared through fields on MainActivity such as vpnMode, tunnelUp, connectPending
 * and failedServers, which each connect path sets on success and resets through stopAllServices on
 * failure.
 */
package app.vpn

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import com.soltanex.MainActivity
import com.soltanex.MainActivity.Companion.probeConnectivity
import com.soltanex.MyVpnService
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Каскад автовыбора сервера: Hysteria → Reality VPN → Submarine → Mobile x5,
 * при неудаче всех шагов — предложение бункера и логов.
 */
class AutoSelectCascade(
    private val previousJob: Job?,
    private val activity: MainActivity,
    private val mobileOnly: Boolean,
) {

    /**
     * Stateless helpers: everything they touch comes in as parameters or lives on MainActivity and
     * VpnPrefs.
     */
    companion object {
        /**
         * A server with no apps value passes; otherwise apps must contain "vpnr". Every candidate
         * list in invoke applies this filter.
         */
        private fun hasVpnrTag(s: ServerInfo): Boolean {
            val appsField = s.apps
            return appsField == null || appsField.contains("vpnr")
        }

        /**
         * Если пользователь настроил выбор серверов — фильтруем всё по этому набору
         * (host:port ИЛИ uid входят в selected-set). Если не настроено — все.
         */
        private fun isInSelection(customized: Boolean, selected: Set<String>, s: ServerInfo): Boolean =
            if (!customized) true
            else selected.contains("${s.host}:${s.port}") || (s.uid?.let { selected.contains(it) } ?: false)
        /**
         * Probes the whole list on the IO dispatcher, logs each result, and keeps only servers
         * with a non-negative ping, fastest first. An empty list returns at once without probing.
         */
        private suspend fun pingAndSort(activity: MainActivity, list: List<ServerInfo>): List<ServerInfo> {
            if (list.isEmpty()) return emptyList()
            val probed = withContext(Dispatchers.IO) {
                probeAllServers(list, activity)
            }
            probed.forEach { (s, ping) ->
                if (ping >= 0) VpnLogger.info("cascade ping ✓ ${s.name} (${ping}ms)")
                else VpnLogger.debug("cascade ping ✗ ${s.name}")
            }
            // Example: pings A=120, B=-1, C=45 give [C, A]; B is dropped as unreachable.
            return probed.filter { it.second >= 0 }.sortedBy { it.second }.map { it.first }
        }

        /**
         * Один шаг каскада. Возвращает true, если удалось подключиться.
         */
        private suspend fun runCascadeStep(
            activity: MainActivity,
            hysteria: List<ServerInfo>,
            scope: CoroutineScope,
            realityVpnServers: List<ServerInfo>,
            submarineAvailable: Boolean,
            sfuMode: Boolean,
            submarineAllowed: Boolean,
            realityX5Mobile: List<ServerInfo>,
            xhttpX5Servers: List<ServerInfo>,
            step: String,
        ): Boolean {
            // Every branch returns true only after saveCascadeStep has run. scope.isActive is
            // checked before each server, so cancellation ends a step between attempts rather than
            // inside one.
            when (step) {
                "hysteria" -> {
                    MainActivity.postUiMessage(activity, "⚡ Hysteria...")
                    for (srv in pingAndSort(activity, hysteria)) {
                        if (!scope.isActive) return false
                        if (tryConnectServer(scope, activity, srv, "Hysteria")) {
                            saveCascadeStep("hysteria"); return true
                        }
                    }
                    return false
                }
                "reality" -> {
                    MainActivity.postUiMessage(activity, "🔒 Пинг VPN Reality...")
                    for (srv in pingAndSort(activity, realityVpnServers)) {
                        if (!scope.isActive) return false
                        if (tryConnectServer(scope, activity, srv, "Reality VPN")) {
                            saveCascadeStep("reality"); return true
                        }
                    }
                    return false
                }
                "submarine_h2", "submarine_h3" -> {
                    val wantH3 = (step == "submarine_h3")
                    // Submarine needs a linked device with a UUID, plus sfuMode or
                    // submarineAllowed; invoke sets both of those to !mobileOnly. The missing-UUID
                    // warning is logged only for the h3 step.
                    if (!(submarineAvailable && (sfuMode || submarineAllowed))) {
                        if (!submarineAvailable && wantH3)
                            VpnLogger.warning("cascade: skipping Submarine - no device UUID")
                        return false
                    }
                    // Лодки с autoselect, только нужного под-протокола
                    val subChain = activity.submarineServers.filter {
                        // wantH3 must equal the server's isLegacyFlagged() and autoselect must be
                        // on. These servers are not pinged, so they are tried in list order.
                        it.snapshot.autoselect && it.snapshot.isLegacyFlagged() == wantH3
                    }
                    for (srv in subChain) {
                        if (!scope.isActive) return false
                        if (trySubmarine(scope, activity, srv)) {
                            // The saved step name comes from the server's flag, not from the step
                            // string passed in.
                            saveCascadeStep(if (srv.snapshot.isLegacyFlagged()) "submarine_h3" else "submarine_h2")
                            return true
                        }
                    }
                    return false
                }
                "mobile" -> {
                    MainActivity.postUiMessage(activity, "📶 Пинг Мобильных Reality...")
                    // At most the 3 fastest Reality x5 servers and then at most the 2 fastest
                    // XHTTP x5 servers are tried, so the mobile step makes at most 5 connection
                    // attempts. Both record the step as "mobile".
                    for (srv in pingAndSort(activity, realityX5Mobile).take(3)) {
                        if (!scope.isActive) return false
                        if (tryConnectServer(scope, activity, srv, "Mobile Reality")) {
                            saveCascadeStep("mobile"); return true
                        }
                    }
                    MainActivity.postUiMessage(activity, "📶 Пинг Мобильных XHTTP...")
                    for (srv in pingAndSort(activity, xhttpX5Servers).take(2)) {
                        if (!scope.isActive) return false
                        if (tryConnectServer(scope, activity, srv, "Mobile XHTTP")) {
                            saveCascadeStep("mobile"); return true
                        }
                    }
                    return false
                }
                else -> {
                    // An unknown step name yields false, so the loop in invoke just moves on to
                    // the next step.
                    VpnLogger.warning("cascade: unknown step '$step' - skipped")
                    return false
                }
            }
        }

        /** Запоминает удачный шаг (для trust-cache старта повторного кликa). */
        private fun saveCascadeStep(step: String) {
            // Writes the step name together with the current time in milliseconds; invoke resets
            // both to empty and 0 after all steps fail.
            VpnPrefs.setLastCascadeStep(step)
            VpnPrefs.setLastCascadeStepAt(System.currentTimeMillis())
        }

        /**
         * Запускает сервисы для server, делает probe, возвращает true при успехе
         * (при неудаче сервисы уже остановлены).
         */
        private suspend fun tryConnectServer(scope: CoroutineScope, activity: MainActivity, server: ServerInfo, tag: String): Boolean {
            // A server whose uid is in failedServers is skipped without starting anything. Servers
            // without a uid are never skipped here.
            if (!scope.isActive) return false
            if (server.uid?.let { activity.failedServers.contains(it) } == true) return false

            VpnLogger.info("cascade [$tag]: trying ${server.name} (${server.transport}/${server.type})")
            MainActivity.postUiMessage(activity, "Подключение: ${server.name}...")
            activity.updateServiceNotification("Подключение: ${server.name}...")

            // Only transport "hysteria2" starts inline; every other transport, xhttp included,
            // goes through startRealityService.
            val isHysteria = (server.transport == "hysteria2")
            if (isHysteria) {
                MainActivity.startHysteriaInline(activity, server)
            } else {
                MainActivity.startRealityService(activity, server)
            }
            MainActivity.postUiMessage(activity, "Проверка: ${server.name}...")

            // Fixed 2000 ms wait between starting the service and probing connectivity.
            delay(2000L)

            val probe = withContext(Dispatchers.IO) {
                probeConnectivity()
            }
            VpnLogger.info("cascade [$tag]: probe ${probe.describe()}")

            // Checked after the probe because the user may switch off or the scope may be
            // cancelled while it runs. This path returns false without marking the server failed
            // or setting any connected state.
            if (!scope.isActive || !VpnPrefs.isVpnUserWantsOn) {
                VpnLogger.warning("cascade [$tag]: OFF во время пробы -> обрыв, НЕ коммитим connected")
                return false
            }

            if (probe.ok) {
                activity.setSessionServer(server)
                val vpnIsReality = (server.transport == "reality" && server.type == "vpn")
                // Example: transport "reality" with type "x5" is neither Hysteria nor Reality VPN,
                // so it gets VpnMode.XHTTP and started stays false.
                val vpnmode = when {
                    isHysteria -> VpnMode.HYSTERIA
                    vpnIsReality -> VpnMode.VPN_REALITY
                    else -> VpnMode.XHTTP
                }
                activity.vpnMode = vpnmode
                // started is true only for Reality VPN servers.
                activity.started = vpnIsReality
                activity.tunnelUp = true
                activity.connectPending = false
                // Stored as "host:port", the same form isInSelection matches against.
                val serverKey = "${server.host}:${server.port}"
                VpnPrefs.prefs.edit()
                    .putString("last_working_server_host", serverKey).apply()
                // Locale.US keeps the yyyy-MM-dd digits ASCII whatever the device locale is.
                val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                VpnPrefs.prefs.edit()
                    .putString("last_autoselect_date", today).apply()
                activity.updateServiceNotification(
                    if (isHysteria) "⚡ Hysteria"
                    else if (vpnIsReality) "VPN подключено"
                    else server.name
                )

                // Status 2 marks the connected state; invoke passes 1 while connecting and 3 on
                // failure.
                MainActivity.applyStateToUi(activity, true, false, 2)
                activity.startTimers()
                MainActivity.startHealthProbing(activity)
                TunnelConfigs.requestTileRefresh(activity)
                // Example: type "x5" with transport "reality" reports "x5_reality", while a
                // Reality server of type "vpn" falls through to "reality".
                val eventTag = when {
                    isHysteria -> "hysteria"
                    server.type == "x5" && server.transport == "reality" -> "x5_reality"
                    server.transport == "xhttp" -> "xhttp"
                    else -> "reality"
                }
                MainActivity.reportEvent(activity, eventTag, server.uid)
                VpnLogger.info("cascade [$tag]: ✓ ${server.name} verified, connected")
                return true
            }

            // Probe провалился — рвём сервис прежде чем идти дальше
            VpnLogger.warning("cascade [$tag]: ✗ ${server.name} verification failed")
            // Marking the uid makes the check at the top of this method skip the server on later
            // attempts while the mark stands.
            server.uid?.let { activity.failedServers.markFailed(it) }
            // Services are stopped before returning so the next candidate starts from a clean
            // state.
            activity.stopAllServices()
            MainActivity.postUiMessage(activity, "✗ ${server.name}")
            // A 600 ms pause comes after stopping, before the caller tries the next server.
            delay(600L)
            return false
        }

        /**
         * Submarine cascade path: пробуем один sub-server.
         * Возвращает true если подключились.
         */
        private suspend fun trySubmarine(scope: CoroutineScope, activity: MainActivity, sub: SubmarineServer): Boolean {
            // Starts the tunnel, the submarine core and then the HEV service as three separate
            // intents. After 6000 ms of fixed delays in total, it checks that the tunnel is alive.
            // Any exception stops all services and yields false.
            if (!scope.isActive) return false
            val runtime = sub.snapshot
            val tag = runtime.uid
            // When true, the UI text and notification get the " 3.0" suffix.
            val is2 = runtime.isLegacyFlagged()

            VpnLogger.info("cascade [Submarine $tag]: starting (${runtime.getServerHost()})")
            MainActivity.postUiMessage(activity, "🚤 Подводная лодка${if (is2) " 3.0" else ""}...")
            activity.updateServiceNotification("🚤 Подводная лодка${if (is2) " 3.0" else ""}...")

            try {
                // Адрес сервера: для DualEndpoint не нужен, иначе принудительный POP
                // или DNS-резолв хоста.
                val host = runtime.getServerHost()
                val forced = runtime.forcedIp()
                // DualEndpoint needs no address. A forced POP name is passed on in place of an
                // IP. Otherwise DNS runs on IO, and a lookup failure yields null rather than
                // throwing.
                val resolvedIp: String? = if (runtime.profile is DualEndpoint) {
                    null
                } else if (forced != null) {
                    VpnLogger.info("cascade [Submarine $tag]: using forced POP $forced")
                    forced
                } else {
                    withContext(Dispatchers.IO) {
                        runCatching { InetAddress.getByName(host).hostAddress }.getOrNull()
                    }
                }
                // Only LegacyEndpoint needs a resolved address. Other profiles go on with a null
                // IP.
                if ((runtime.profile is LegacyEndpoint) && (resolvedIp == null)) {
                    VpnLogger.warning("cascade [Submarine $tag]: DNS resolve failed (no fallback)")
                    return false
                }

                // The order matters: the tun side starts first, then the core receives the
                // resolved IP and the serialized snapshot, then HEV starts, with fixed waits of
                // 500, 2000 and 500 ms between them.
                val tunIntent = Intent(activity, MyVpnService::class.java).apply {
                    action = "com.soltanex.START_VPN"
                    putExtra("vpn_mode", false)
                    putExtra("submarine_mode", true)
                }
                activity.startForegroundService(tunIntent)
                delay(500L)

                val xrayIntent = Intent(activity, MyVpnService::class.java).apply {
                    action = "com.soltanex.START_SUBMARINE_XRAY"
                    putExtra("submarine_resolved_ip", resolvedIp)
                    // The whole runtime snapshot is serialized into the intent, so the service
                    // gets the profile by value from this call.
                    putExtra("submarine_runtime_snapshot", TunnelConfigs.serializeSnapshot(runtime))
                }
                activity.startForegroundService(xrayIntent)
                delay(2000L)

                val hevIntent = Intent(activity, MyVpnService::class.java).apply {
                    action = "com.soltanex.START_HEV"
                    putExtra("sfu_mode", false)
                }
                activity.startForegroundService(hevIntent)
                delay(500L)
                // vpnMode is set before the liveness check and put back to NONE if the check
                // fails.
                activity.vpnMode = VpnMode.SUBMARINE
                delay(3000L)

                val alive = MainActivity.checkTunnelAlive(activity, "Submarine $tag")
                if (!alive) {
                    VpnLogger.warning("cascade [Submarine $tag]: ✗ verification failed")
                    activity.vpnMode = VpnMode.NONE
                    activity.stopAllServices()
                    delay(500L)
                    return false
                }

                activity.tunnelUp = true
                activity.connectPending = false
                // Unlike tryConnectServer, this path records only the active server name: it sets
                // no session server, saves no last-working host and does not touch failedServers.
                VpnPrefs.setActiveServerName(runtime.name)
                activity.updateServiceNotification("🚤 Подводная лодка${if (is2) " 3.0" else ""}")
                MainActivity.applyStateToUi(activity, true, false, 2)
                activity.startTimers()
                MainActivity.startHealthProbing(activity)
                TunnelConfigs.requestTileRefresh(activity)
                MainActivity.reportEvent(activity, "submarine", tag)
                VpnLogger.info("cascade [Submarine $tag]: ✓ connected")
                return true
            } catch (e: Exception) {
                VpnLogger.error("cascade [Submarine $tag]: error: ${e.message}")
                // Stopping is wrapped again so that a failure during cleanup cannot escape the
                // catch block.
                try { activity.stopAllServices() } catch (_: Exception) {}
                return false
            }
        }
    }

    /**
     * Runs the entire cascade in the given scope. Any step can end it early: cancellation, a stale
     * generation, a config failure, a consent request, no servers or no network.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Останавливаем предыдущий цикл автовыбора и ждём его завершения
        try {
            // Waits for the previous run to finish fully before starting, so two cascades never
            // drive the services at once. Any exception from cancelling is ignored.
            previousJob?.cancelAndJoin()
        } catch (_: Exception) {}
        if (!scope.isActive) return
        // Stops if a newer connect attempt has replaced this one while it was waiting.
        if (!activity.isGenerationCurrent()) return
        // The in-memory cached config is preferred; only when it is absent is the cached config
        // loaded through getInstance. A Failure blocks the connect and clears connectPending.
        val loaded: ProfileResult = TunnelConfigs.instance?.cachedConfig?.let { SuccessResult(it) }
                ?: TunnelConfigs.getInstance(activity, activity.hwid).loadCachedConfig()
        val accepted: AcceptedConfig = when (loaded) {
            is SuccessResult -> loaded.accepted
            is Failure -> {
                VpnLogger.error("connectAutoSelect BLOCKED: ${loaded.reason}")
                activity.connectPending = false
                MainActivity.postUiMessage(activity, "Ошибка конфигурации")
                return
            }
        }
        activity.applyRuntimeConfig(accepted)

        activity.connectPending = true
        MainActivity.applyStateToUi(activity, visualConnecting = false, showButton = true, status = 1)

        activity.startGeneralMode()
        activity.prepareForConnect()

        // A non-null intent means the user has not yet granted VPN permission. The consent dialog
        // is shown and this run ends; it does not resume on its own.
        val prepared: Intent? = VpnService.prepare(activity)
        if (prepared != null) {
            activity.consentDialogShown = true
            activity.runOnUiThread { activity.showConfirmationDialog(vpnIntent = prepared) }
            return
        }
        VpnLogger.info("connectAutoSelect: starting 5-step cascade Hysteria → Reality VPN → Submarine → Mobile x5 → Bunker")

        // === Cascade prerequisites ===
        if (activity.appServers.isEmpty()) {
            // Servers are sought in three places: loadServers on IO, then the JSON saved in
            // VpnPrefs, then a failure screen with status 3 if both come up empty.
            MainActivity.postUiMessage(activity, "Загрузка серверов...")
            withContext(Dispatchers.IO) { activity.loadServers() }
        }
        if (activity.appServers.isEmpty()) {
            val disk = VpnPrefs.allServersJson
            if (disk.isNotEmpty()) activity.appServers = MainActivity.parseAllServers(disk)
        }
        if (activity.appServers.isEmpty()) {
            activity.connectPending = false
            MainActivity.applyStateToUi(activity, visualConnecting = false, showButton = false, status = 3)
            activity.showConnectFailure(false)
            return
        }

        // === Получаем пользовательский список выбранных серверов ===
        // Семантика: если customized=false — берём ВСЕХ серверов. Если true — только selected.
        // Матчим по host:port ИЛИ по uid.
        val customized = VpnPrefs.prefs.getBoolean("user_autoselect_customized", false)
        // The selection is a JSON array of strings. Malformed JSON gives an empty set, and with
        // customized=true an empty set makes isInSelection reject every server, so every filtered
        // list comes out empty.
        val selectedSet: Set<String> = run {
            if (!customized) return@run emptySet()
            val raw = VpnPrefs.prefs.getString("user_autoselect_servers", "") ?: ""
            if (raw.isEmpty()) return@run emptySet()
            try {
                val arr = JSONArray(raw)
                val set = mutableSetOf<String>()
                for (i in 0 until arr.length()) set.add(arr.getString(i))
                set
            } catch (_: Exception) { emptySet<String>() }
        }

        val allServers = activity.appServers
        val hysteria = if (mobileOnly) emptyList() else allServers.filter {
            it.transport == "hysteria2" && it.type == "vpn" && hasVpnrTag(it) && isInSelection(customized, selectedSet, it)
        }
        val hysteriaHostPorts = hysteria.map { it.host to it.port }
        val realityVpnServers = if (mobileOnly) emptyList() else allServers.filter {
            it.transport == "reality" && it.type == "vpn" && hasVpnrTag(it) && isInSelection(customized, selectedSet, it)
        }
        val submarineAvailable = VpnPrefs.isLinked && VpnPrefs.deviceUuid.isNotEmpty()

        // X5 Reality (мобильный): требуем gigabytes > 0
        val remainingGb = VpnPrefs.remainingGb
        // Zero or negative remaining gigabytes empties both x5 lists. Example: 0.0f excludes them,
        // while 0.5f keeps them.
        val isMonthly = remainingGb <= 0f
        val realityX5Mobile = if (isMonthly) emptyList() else allServers.filter {
            it.type == "x5" && it.transport == "reality" && hasVpnrTag(it) && isInSelection(customized, selectedSet, it)
        }
        val xhttpX5Servers = if (isMonthly) emptyList() else allServers.filter {
            it.type == "x5" && it.transport == "xhttp" && hasVpnrTag(it) && isInSelection(customized, selectedSet, it)
        }
        if (isMonthly) {
            VpnLogger.info("connectAutoSelect: 0 GB left -> x5 mobile servers excluded (need gigabytes)")
            // The tariff display is refreshed only when there is a UI, not in headless mode.
            if (!activity.headless) activity.runOnUiThread { activity.updateTariffDisplay() }
        }

        // Both flags equal !mobileOnly, so submarine can run only outside mobile-only mode.
        val sfuMode = !mobileOnly
        val submarineAllowed = !mobileOnly

        // === DIAGNOSTIC: показываем сколько кандидатов в каждом каскадном шаге ===
        VpnLogger.info("connectAutoSelect: candidates " +
            "hy=${hysteria.size} vpn=${realityVpnServers.size} " +
            "x5_reality=${realityX5Mobile.size} x5_xhttp=${xhttpX5Servers.size} " +
            "submarine=${if (submarineAvailable) "$sfuMode/$submarineAllowed" else "no-uuid"}")

        // === Trust-cache: повторный запуск не на Wi-Fi в течение 10 минут
        // стартует с последнего удачного шага. ===
        val prefs = VpnPrefs.prefs
        // If no timestamp was saved, age is the full current time and falls far outside the
        // window. A negative age, after the clock moves back, also fails the 0..600000 range.
        val age = System.currentTimeMillis() - prefs.getLong("last_cascade_step_at", 0L)
        // On Wi-Fi the saved step is ignored and the cascade always starts from its first step.
        val trustedLastStep = if (!activity.isOnWifi() && age in 0..600_000) {
            prefs.getString("last_cascade_step", "") ?: ""
        } else ""

        var startIdx = 0
        // Порядок:
        //  • mobileOnly → ровно один шаг mobile
        //  • alwaysWhitelist + WiFi → hysteria, reality, submarine, mobile
        //  • alwaysWhitelist + не WiFi → submarine, mobile
        //  • иначе → hysteria, reality, submarine, mobile
        val steps: List<String> = when {
            // mobileOnly gives the single "mobile" step. None of these lists contains
            // "submarine_h3".
            mobileOnly -> listOf("mobile")
            VpnPrefs.isAlwaysWhitelistMode && activity.isOnWifi() ->
                listOf("hysteria", "reality", "submarine_h2", "mobile")
            VpnPrefs.isAlwaysWhitelistMode ->
                listOf("submarine_h2", "mobile")
            else ->
                listOf("hysteria", "reality", "submarine_h2", "mobile")
        }
        VpnLogger.info("connectAutoSelect: cascade order = $steps " +
            "(alwaysWhitelist=${VpnPrefs.isAlwaysWhitelistMode}, wifi=${activity.isOnWifi()})")

        // Trust-cache стартует с последнего удачного шага; если его нет в списке шагов —
        // начинаем с нулевого индекса.
        val cachedIdx = steps.indexOf(trustedLastStep)
        // Example: with steps [submarine_h2, mobile] and a saved step of "mobile", startIdx is 1
        // and submarine is skipped. A saved "submarine_h3" is not in any list, so startIdx stays
        // 0.
        if (cachedIdx >= 0) startIdx = cachedIdx
        // Logged only when the saved step actually skips at least one step.
        if (trustedLastStep.isNotEmpty() && cachedIdx > 0)
            VpnLogger.info("connectAutoSelect: trust-cache start from step '$trustedLastStep' (age=${age / 1000}s)")

        VpnLogger.info("connectAutoSelect: cascade order = $steps (start idx $startIdx)")

        for (idx in startIdx until steps.size) {
            if (!scope.isActive) return
            // Проверка сети перед каждым шагом: если сети нет — повтор через 700 мс,
            // затем тихое ожидание сети вместо следующих шагов.
            val cmPre = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network, one retry comes after 700 ms. If the network is still
            // missing, the cascade hands over to recovery mode instead of failing the remaining
            // steps.
            if (cmPre.activeNetwork == null) {
                delay(700)
                if (!scope.isActive) return
                if (cmPre.activeNetwork == null) {
                    VpnLogger.info("connectAutoSelect: физсети нет (мид-каскад, подтв. 700мс) -> тихое ожидание сети")
                    activity.connectPending = false
                    activity.enterRecoveryMode()
                    return
                }
                VpnLogger.info("connectAutoSelect: сеть вернулась за 700мс (транзиент хендовера) -> каскад продолжаем")
            }
            // The first step that connects ends the whole run; the saved step and UI state have
            // already been set inside it.
            if (runCascadeStep(activity, hysteria, scope, realityVpnServers, submarineAvailable, sfuMode, submarineAllowed, realityX5Mobile, xhttpX5Servers, steps[idx])) return
        }

        // === Все шаги исчерпаны — сбрасываем trust-cache (следующий запуск идёт с нуля) ===
        if (!scope.isActive) return
        // Clearing the saved step makes the next run start from the first step.
        VpnPrefs.setLastCascadeStep("")
        VpnPrefs.setLastCascadeStepAt(0L)
        activity.connectPending = false

        // === Сети нет после каскада -> тихое ожидание, без бункера ===
        val cmFinal = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Without a network, all the failures are put down to connectivity, so recovery mode
        // replaces the failure screen.
        if (cmFinal.activeNetwork == null) {
            VpnLogger.info("cascade: все шаги без успеха И сети нет -> тихое ожидание сети (recovery), без бункера")
            activity.enterRecoveryMode()
            return
        }

        MainActivity.applyStateToUi(activity, visualConnecting = false, showButton = false, status = 3)
        // SSL failure is detected by substring on lastCascadeError, which this class does not set
        // itself; it only chooses which failure variant is shown.
        val isSslFailure = activity.lastCascadeError.contains("SSLHandshake") ||
                           activity.lastCascadeError.contains("SSLProtocol")
        VpnLogger.info("cascade: all 4 steps failed (ssl=$isSslFailure), offering bunker+logs")
        activity.showConnectFailure(isSslFailure)
        return
    }
}
