/*
 * Decides which tunnel to start on each connect request and starts it. The configuration comes
 * from the in-memory TunnelConfigs instance or from the cached copy, and is loaded before
 * switching to the main thread. All further decisions and UI work run inside one
 * withContext(Dispatchers.Main) block. A device UUID is required first. After that, either an
 * active subscription or a manual Bunker choice leads to manual selection (Submarine, Bunker, a
 * listed app server, or a saved index into vpnServers) or to autoselect. An expired subscription
 * with traffic left falls back to a mobile-only cascade. Each abort after connectPending has been
 * set clears it again and calls applyStateToUi(false).
 */
package app.vpn

import android.app.AlertDialog
import android.net.VpnService
import android.widget.Toast
import com.soltanex.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Resolves the tunnel configuration and starts a connection on the main thread,
 * depending on the subscription state and the user's server selection.
 */
internal suspend fun MainActivity.startConnectCoroutine() {
    // Prefer the config already held in memory, otherwise load the cached one.
    val cachedConfig = TunnelConfigs.instance?.cachedConfig
    // An in-memory config is wrapped as SuccessResult, so both sources reach the same when
    // branches below.
    val result: ProfileResult = if (cachedConfig != null) SuccessResult(cachedConfig)
        else TunnelConfigs.getInstance(this, hwid).loadCachedConfig()

    withContext(Dispatchers.Main) {
        // Reset at the start of every attempt, before any branch runs.
        cancelled.set(false)

        when (val r = result) {
            is SuccessResult -> {
                applyRuntimeConfig(r.accepted)
                // The network type is only logged here and does not change which server is chosen.
                val isWifi = isOnWifi()
                VpnLogger.logInfo("connect(): smart mode selection, network=${if (isWifi) "WiFi" else "Cellular"}")

                // A non-zero user handle means a work profile or another secondary user.
                val myUser = android.os.Process.myUserHandle().hashCode()
                // This only warns. The connection still goes ahead in the secondary profile.
                if (myUser != 0) {
                    VpnLogger.logWarning("connect(): Running in work profile/Secure Folder (user=$myUser)")
                    if (!headless) Toast.makeText(this@startConnectCoroutine,
                        "Внимание: VPN работает только для приложений в этом профиле",
                        Toast.LENGTH_LONG).show()
                }

                // This returns before connectPending or the UI are touched, so nothing has to be
                // rolled back.
                if (VpnPrefs.deviceUuid.isEmpty()) {
                    VpnLogger.logWarning("connect(): blocked - no UUID")
                    if (!headless) Toast.makeText(this@startConnectCoroutine,
                        "Нет UUID устройства. Привяжите через Telegram или QR",
                        Toast.LENGTH_LONG).show()
                } else if ((!VpnPrefs.isAutoSelectServer && VpnPrefs.selectedServerUid == "bunker") || MainActivity.isSubscriptionActive()) {
                    connectPending = true
                    applyStateToUi(connecting = true)

                    // This runs before the manual or autoselect split, so every path in this
                    // branch starts it.
                    startGeneralMode()

                    if (!VpnPrefs.isAutoSelectServer) {
                        val selectedUid = VpnPrefs.selectedServerUid
                        // The selected uid is matched against snapshot.uid of the cached results.
                        val blocked = submarineServers.find { it.snapshot.uid == selectedUid }
                        // A match in the accepted Submarine list takes priority over every other
                        // manual lookup below.
                        if (blocked != null) {
                            VpnLogger.logInfo("connect(): manual select Submarine (uid=$selectedUid)")
                            // VpnService.prepare returns null when VPN consent is already granted
                            // and an Intent when the user still has to approve.
                            val prepareIntent = VpnService.prepare(this@startConnectCoroutine)
                            VpnLogger.logInfo("launchSubmarine(): VpnService.prepare() = ${if (prepareIntent != null) "needs permission" else "already approved"}")

                            // Without VPN consent, the server is serialized into pendingSubmarineSnapshot
                            // and the consent screen is launched instead of starting now.
                            if (prepareIntent != null) {
                                // pendingConfig is cleared, so only the serialized Submarine
                                // snapshot is left pending while the consent screen is shown.
                                pendingConfig = null
                                connectRequested = true
                                pendingSubmarineSnapshot = TunnelConfigs.serializeSnapshot(blocked.snapshot)
                                vpnConsentLauncher.launch(prepareIntent)
                            } else {
                                startSubmarineVpn(blocked)
                            }
                        } else {
                            val configResult = TunnelConfigs.instance?.cachedConfig
                            // Checked only after the Submarine lookup fails, so a quarantined uid
                            // never reaches the raw JSON check or the app server lookup.
                            val quarantined = configResult?.quarantinedItems?.find { it.uid == selectedUid }
                            if (quarantined != null) {
                                VpnLogger.logError("connect(): selected profile quarantined code=${quarantined.code.name}")
                                connectPending = false
                                applyStateToUi(false)
                                if (!headless) Toast.makeText(this@startConnectCoroutine, "Профиль сервера повреждён", Toast.LENGTH_LONG).show()
                                // return@withContext leaves the whole main-thread block, which
                                // ends the function.
                                return@withContext
                            }
                            // A selected uid listed in the raw servers JSON but not accepted is a broken Dual profile.
                            val dualInvalid = runCatching {
                                // Any parse failure, including a null or malformed submarineServersJson,
                                // counts as "not listed" through getOrDefault(false).
                                val array = JSONArray(submarineServersJson)
                                (0 until array.length()).any { index ->
                                    (array.optJSONObject(index)?.opt("uid") as? String) == selectedUid
                                }
                            }.getOrDefault(false)
                            // Example: the uid appears in submarineServersJson but not among
                            // submarineServers. Connecting stops here instead of falling through
                            // to XHTTP.
                            if (dualInvalid) {
                                VpnLogger.logError("connect(): selected Dual profile is invalid; legacy XHTTP fallback blocked (uid=$selectedUid)")
                                connectPending = false
                                applyStateToUi(false)
                                if (!headless) Toast.makeText(this@startConnectCoroutine, "Профиль Подлодки повреждён", Toast.LENGTH_LONG).show()
                                return@withContext
                            }
                            if (selectedUid == "bunker") {
                                VpnLogger.logInfo("connect(): manual select Bunker")
                                // Without a stored VK token, offer VK sign-in before starting Bunker.
                                val runVpn = { startGeneralMode() }
                                val vkBunkerToken = VpnPrefs.bunkerVkToken
                                // Any non-empty token counts as present. It is not validated here.
                                if (vkBunkerToken.length > 0) {
                                    runVpn()
                                } else {
                                    val suggested = VpnPrefs.prefs.getBoolean("bunker_vk_auth_suggested", false)
                                    // Headless runs never show the dialog, and it is shown only
                                    // once; otherwise Bunker starts without a VK token.
                                    if (headless || suggested) {
                                        runVpn()
                                    } else {
                                        // The flag is saved before the dialog is shown, so the
                                        // suggestion appears at most once even if the user leaves
                                        // without choosing.
                                        VpnPrefs.prefs.edit().putBoolean("bunker_vk_auth_suggested", true).apply()
                                        // The dialog cannot be dismissed. "Войти через VK" only
                                        // starts VK auth and does not start the VPN here, while
                                        // "Пропустить" starts Bunker immediately.
                                        AlertDialog.Builder(this@startConnectCoroutine)
                                            .setTitle("Авторизация VK")
                                            .setMessage("Для стабильной работы Бункера рекомендуем авторизоваться через VK.\n\nЭто позволит подключаться без капчи и значительно ускорит подключение.")
                                            .setPositiveButton("Войти через VK") { _, _ ->
                                                startVkAuth(this@startConnectCoroutine)
                                            }
                                            .setNegativeButton("Пропустить") { _, _ ->
                                                runVpn()
                                            }
                                            .setCancelable(false)
                                            .show()
                                    }
                                }
                            } else {
                                // The uid is matched first, then the host as a fallback. An empty
                                // uid skips both and goes to the vpnServers path.
                                val selectedServer = if (selectedUid.isNotEmpty()) {
                                    appServers.find { it.uid == selectedUid } ?: appServers.find { it.host == selectedUid }
                                } else null
                                if (selectedServer != null) {
                                    VpnLogger.logInfo("connect(): manual select ${selectedServer.name} (${selectedServer.transport})")
                                    // The session server is recorded before any transport starts.
                                    setSessionServer(selectedServer)
                                    // Only "reality" and "hysteria2" have dedicated paths. Any
                                    // other transport string, including an empty one, goes to
                                    // XHTTP.
                                    when (selectedServer.transport) {
                                        "reality" -> connectVpn(RealityConfig(
                                            name = selectedServer.name,
                                            host = selectedServer.host,
                                            port = selectedServer.port,
                                            sni = selectedServer.sni,
                                            pbk = selectedServer.pbk ?: "",
                                            sid = selectedServer.sid ?: ""
                                        ))
                                        "hysteria2" -> {
                                            VpnLogger.logInfo("startHysteriaVpn(): starting Hysteria to ${selectedServer.name} (${selectedServer.host}:${selectedServer.port})")
                                            // The Hysteria tunnel runs in its own main-scope
                                            // coroutine, whose Job is kept in hysteriaJob.
                                            hysteriaJob = CoroutineScope(Dispatchers.Main).launch {
                                                runHysteriaTunnel(selectedServer)
                                            }
                                        }
                                        else -> launchXhttp()
                                    }
                                } else {
                                    // Rebuild the server list from the cached JSON if it is still empty.
                                    var serversLoaded = MainActivity.isSubscriptionActive()
                                    // An empty vpnServers list is treated as not loaded until the
                                    // cached JSON yields at least one server. An empty cache, an
                                    // empty parse result or a parse exception all leave
                                    // serversLoaded false.
                                    if (serversLoaded && vpnServers.isEmpty()) {
                                        serversLoaded = false
                                        val cachedJson = VpnPrefs.vpnServersJson
                                        if (cachedJson.isNotEmpty()) {
                                            try {
                                                val parsed = MainActivity.parseVpnServers(cachedJson)
                                                if (parsed.isNotEmpty()) {
                                                    vpnServers = parsed
                                                    VpnLogger.logInfo("ensureVpnServersLoaded: rebuilt ${parsed.size} servers from cache")
                                                    serversLoaded = true
                                                }
                                            } catch (e: Exception) {
                                                VpnLogger.logError("ensureVpnServersLoaded: parse failed - ${e.message}")
                                            }
                                        }
                                    }
                                    if (serversLoaded) {
                                        val lastIdx = VpnPrefs.prefs.getInt("selected_server_index", -1)
                                        // A saved index is used only when it lies inside the list,
                                        // so the coerceIn below never changes it. For example,
                                        // with 5 servers index 2 connects to vpnServers[2], while
                                        // index 5 or the default -1 falls back to XHTTP.
                                        if (lastIdx != -1 && vpnServers.isNotEmpty() && lastIdx < vpnServers.size) {
                                            val safe = lastIdx.coerceIn(0, vpnServers.size - 1)
                                            val cfg = vpnServers[safe]
                                            VpnLogger.logInfo("connect(): manual select, server ${cfg.host}:${cfg.port}")
                                            connectVpn(cfg)
                                        } else {
                                            VpnLogger.logInfo("connect(): manual select XHTTP (index=$lastIdx)")
                                            launchXhttp()
                                        }
                                        return@withContext
                                    }
                                    // Reached only when no app server matched the selection and
                                    // vpnServers could not be loaded.
                                    VpnLogger.logException("connect(): no accepted server for manual selection", null)
                                    connectPending = false
                                    applyStateToUi(false)
                                    if (!headless) Toast.makeText(this@startConnectCoroutine, "Сервер отсутствует в принятой конфигурации", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    } else if (!connectTierOptimistic(reason = "connect")) {
                        // The cascade runs only when the optimistic tier connect reports false.
                        // false as the second argument means it is not limited to mobile servers.
                        startCascade("connect-autoselect", false)
                    }
                } else if (VpnPrefs.remainingGb > 0) {
                    // Subscription expired but traffic is left: only mobile servers are offered.
                    VpnLogger.logInfo("connect(): expired but ${VpnPrefs.remainingGb}GB left -> mobile-only autoselect")
                    if (!headless) Toast.makeText(this@startConnectCoroutine,
                        "Оплата закончилась — только мобильные серверы",
                        Toast.LENGTH_LONG).show()
                    // Here connectPending and the connecting UI state are not set before the
                    // cascade, unlike in the subscribed branch.
                    startCascade("connect-expired-mobileonly", true)
                } else {
                    // Nothing has been started and no state has been changed, so only the toast is
                    // needed.
                    VpnLogger.logInfo("connect(): expired, no traffic -> blocked")
                    if (!headless) Toast.makeText(this@startConnectCoroutine,
                        "Оплата закончилась", Toast.LENGTH_LONG).show()
                }
            }
            is Failure -> {
                // A config failure clears any pending connect and updates the service
                // notification, so the status shown outside the app also reflects the failure.
                connectPending = false
                applyStateToUi(false)
                updateServiceNotification("Ошибка конфигурации")
                VpnLogger.logError("connect BLOCKED: ${r.reason}")
                if (!headless) Toast.makeText(this@startConnectCoroutine,
                    "Не удалось получить конфигурацию VPN",
                    Toast.LENGTH_LONG).show()
            }
        }
    }
}
