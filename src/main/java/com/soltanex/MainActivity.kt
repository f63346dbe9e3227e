package com.soltanex

import androidx.activity.ComponentActivity
import android.animation.Animator
import android.app.ActivityManager
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.withStarted
import app.dispatch.SwitchRunnable
import app.soltanex.R
import app.vpn.AcceptedConfig
import app.vpn.AlertRunnable
import app.vpn.ApplySelectionRunnable
import app.vpn.AutoSelectCascade
import app.vpn.ExpiringStringSet
import app.vpn.FastSwitchJob
import app.vpn.GoogleConnectivityCheck
import app.vpn.LegacyEndpoint
import app.vpn.NetChangeNotifier
import app.vpn.ProbeSocketConnect
import app.vpn.RealityConfig
import app.vpn.ResolveHostAddress
import app.vpn.ResumeWarmCheck
import app.vpn.ServerInfo
import app.vpn.FastSwitchTarget
import app.vpn.StageResult
import app.vpn.StartTurnBunkerCoroutine
import app.vpn.StatusMessageRunnable
import app.vpn.SubmarineServer
import app.vpn.SubmarineSession
import app.vpn.SuccessResult
import app.vpn.TunnelConfigs
import app.vpn.TunnelHealth
import app.vpn.VpnMode
import app.vpn.connectTierOptimistic
import app.vpn.fastSwitchToServer
import app.vpn.healthProbeLoop
import app.vpn.networkRecoveryLoop
import app.vpn.reconnectTask
import app.vpn.startConnectCoroutine
import app.vpn.startFullVpn
import app.vpn.startFullVpnMode
import app.vpn.startHysteriaVpn
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import org.json.JSONArray
import vpn.events.WakeReconnectReceiver
import vpnr.Vpnr
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Build
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import app.net.NetworkClient
import app.vpn.ActionRunnable
import app.vpn.BindResultCoroutine
import app.vpn.ClearStatusAnimation
import app.vpn.FriendAccessConfirmListener
import app.vpn.DeviceUnlinker
import app.vpn.DiagnosticsLogger
import app.vpn.FriendPendingChecker
import app.vpn.FriendTrafficLoader
import app.vpn.HeartbeatSender
import app.vpn.LogUploader
import app.vpn.ProgressCallback
import app.vpn.ProtectedApiResponse
import app.vpn.RelayApiClient
import app.vpn.ScannerDialogListener
import app.vpn.ScannerDismissListener
import app.vpn.ScannerResumeListener
import app.vpn.SubscriptionFetcher
import app.vpn.TextViewValueSetter
import app.vpn.TrafficRefresher
import app.vpn.VpnLogger
import app.vpn.VpnPrefs
import app.vpn.linkStatusCheck
import app.vpn.sendSupportTicket
import app.vpn.ui.BindStateHolder
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.vk.id.AuthResultHandler
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The engine activity: owns the connection state and runs the connect, link and reporting flows
 * that NeonActivity, the tile, the widget and the service start through intents.
 */
class MainActivity : ComponentActivity() {

    // --- connect core ---

    // Connection state, shared with the connect, probe and reconnect flows in app.vpn.
    @JvmField var connectPending = false
    /** Up in VPN (Reality) mode. */
    @JvmField var started = false
    /** Up in any mode. */
    @JvmField var tunnelUp = false
    @JvmField var vpnMode = VpnMode.NONE
    @JvmField var reconnecting = false
    /** A fast switch is running. */
    @JvmField var fastSwitching = false
    /** Set while the network recovery loop waits for a network. */
    @JvmField var checkingLink = false
    /** Started by an action: it does the action and closes. */
    @JvmField var headless = false
    /** Opened by the user: a finished selection returns to this screen. */
    @JvmField var keepForeground = false
    var consentDialogShown = false
    /** A connect waits for the VPN consent. */
    var connectRequested = false

    // HealthProbeLoop's strike counters and timestamps.
    var probeFailStrikes = 0
    var downlinkStrikes = 0
    var socksSilentSinceMillis = 0L
    var lastWifiUpgradeMillis = 0L
    var connectStartMillis = 0L
    // Cleared by a verified fast switch.
    var attemptCount = 0
    var errorCode = 0
    var firstPacketAt = 0L
    var keepAliveAt = 0L
    var retunr = 0

    var pendingSubmarineSnapshot = ""
    var lastCascadeError = ""
    @JvmField var lastVerifyFailureReason = ""
    /** Servers that failed lately; the cascade and the fast switch skip them. */
    val failedServers = ExpiringStringSet()
    /** App servers of the accepted config. */
    var appServers: List<ServerInfo> = emptyList()
    /** Submarine servers of the accepted config. */
    var submarineServers: List<SubmarineServer> = emptyList()
    /** The accepted config's raw submarine servers JSON. */
    var submarineServersJson: String? = null
    /** Reality servers chosen by index (vpn_servers_json). */
    @JvmField var vpnServers: List<RealityConfig> = emptyList()
    var currentProfile: ServerInfo? = null
    var pendingConfig: RealityConfig? = null
    /** The selection generation this activity's flows run for. */
    var generation = 0L
    val cancelled = AtomicBoolean(false)
    var cascadeJob: Job? = null
    var hysteriaJob: Job? = null
    var bunkerJob: Job? = null
    private var bunkerStartJob: Job? = null
    /** This connect offered VK sign-in for the Bunker; its "Пропустить" starts the Bunker. */
    private var bunkerOfferOpen = false
    private var healthJob: Job? = null
    private var recoveryJob: Job? = null
    private var lastTxBytes = 0L
    private var lastRxBytes = 0L
    /** Receives findWorkingServer's progress lines. */
    var progressListener: ((String) -> Unit)? = null
    @JvmField var fadeAnimator: Animator? = null
    @JvmField val handler = Handler(Looper.getMainLooper())
    /** The connect flows outlive a headless run, so they do not use the lifecycle scope. */
    val engineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val hwid: String by lazy { TunnelConfigs.deviceIdHash(this) }

    /** The system VPN consent; once granted the connect runs again. */
    val vpnConsentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        connectRequested = false
        if (result.resultCode == RESULT_OK) {
            connect()
        } else {
            connectPending = false
            applyStateToUi()
        }
        if (headless) handler.postDelayed(ActionRunnable(this, 15), 500L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VpnPrefs.initialize(applicationContext)
        setContentView(R.layout.activity_main)
        findViewById<Button>(R.id.connect_cancel)?.setOnClickListener { disconnect() }
        dispatchIntent(intent)
        if (pendingResent.compareAndSet(false, true)) CoroutineScope(Dispatchers.IO).launch { sendPendingReports() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        dispatchIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // A tunnel that died while the app was away is probed again (its session may belong to an earlier instance).
        val owner = sessionOwner ?: this
        if ((owner.tunnelUp || owner.started) && !owner.connectPending) {
            engineScope.launch(Dispatchers.IO) { ResumeWarmCheck(owner, null).invoke(this, null) }
        }
    }

    /** Runs the action the activity was started with; started with one, it runs headless and closes. */
    private fun dispatchIntent(intent: Intent?) {
        val action = intent?.action
        headless = action != null && action != Intent.ACTION_MAIN
        if (handleAccountIntent(intent)) return
        when (action) {
            "com.soltanex.NEON_RECONNECT" -> {
                // The running session may belong to an earlier, closed instance.
                val owner = sessionOwner ?: this
                if (owner.tunnelUp || owner.started) owner.startReconnect("neon-reconnect") else connect()
                handler.postDelayed(ActionRunnable(this, 15), 500L)
            }
            "com.soltanex.NEON_APPLY_SELECTION" -> {
                VpnPrefs.setAutoSelectServer(intent.getBooleanExtra("neon_selection_auto", false))
                VpnPrefs.setSelectedServerUid(intent.getStringExtra("neon_selection_uid").orEmpty())
                // The old session, or a connect that ended without one, goes down first; the runnable connects once the service stopped.
                if (tunnelUp || started || connectPending || connecting || MyVpnService.isRunning) disconnect()
                val gen = ++selectionGeneration
                handler.post(ApplySelectionRunnable(gen, this, SystemClock.uptimeMillis(), intent.getBooleanExtra("neon_connect_after", false)))
            }
            "com.soltanex.QUICK_CONNECT" -> {
                ActionRunnable(this, 9).run()
                handler.postDelayed(ActionRunnable(this, 15), 500L)
            }
            "com.soltanex.QUICK_DISCONNECT" -> {
                disconnect()
                handler.postDelayed(ActionRunnable(this, 15), 500L)
            }
            else -> showMainScreen()
        }
    }

    /** Connects with the saved choice (auto-select or the chosen server), after the VPN consent. */
    fun connect() {
        connecting = true
        // A failure or a VK sign-in offer made for an earlier connect is stale now.
        pendingDialog = null
        bunkerOfferOpen = false
        // This instance runs the session: the service's network changes come here, also after it closed.
        if (sessionOwner !== this) {
            wakeReceiver?.let { runCatching { applicationContext.unregisterReceiver(it) } }
            wakeReceiver = WakeReconnectReceiver(1, this).also {
                ContextCompat.registerReceiver(applicationContext, it, IntentFilter("com.soltanex.WAKE_RECONNECT"), ContextCompat.RECEIVER_NOT_EXPORTED)
            }
        }
        sessionOwner = this
        generation = selectionGeneration
        VpnPrefs.setVpnUserWantsOn(true)
        val consent = VpnService.prepare(this)
        if (consent != null) {
            showConfirmationDialog(consent)
            return
        }
        engineScope.launch(Dispatchers.IO) {
            // The first connect of this activity fetches the config (the cache when the fetch fails).
            if (appServers.isEmpty()) loadServers()
            startConnectCoroutine()
        }
    }

    /** Auto-select again: the optimistic tier, else the cascade. */
    fun connectAuto(mobileOnly: Boolean) {
        generation = selectionGeneration
        if (mobileOnly || !connectTierOptimistic("reconnect")) startCascade("reconnect", mobileOnly)
    }

    /** After a network change: the optimistic tier only with auto-select on (a chosen server reconnects itself). */
    fun connectTierOptimisticIfAutoSelect(reason: String): Boolean = VpnPrefs.isAutoSelectServer && connectTierOptimistic(reason)

    /**
     * The optimistic tier: on Wi-Fi the fastest Hysteria server, otherwise the first auto-select
     * submarine server, committed at once. False when no server fits (the caller runs the cascade).
     */
    fun connectTierOptimistic(reason: String): Boolean {
        if (VpnService.prepare(this) != null) return false
        val hysteria = if (isOnWifi()) appServers.filter { it.transport == "hysteria2" && it.type == "vpn" } else emptyList()
        if (hysteria.isEmpty() && submarineServers.none { it.snapshot.autoselect && !it.snapshot.isLegacyFlagged() }) return false
        connectPending = true
        val previous = cascadeJob
        cascadeJob = engineScope.launch {
            previous?.cancelAndJoin()
            connectTierOptimistic(null, this@MainActivity, hysteria.isNotEmpty(), hysteria, reason)
        }
        return true
    }

    /** Runs the auto-select cascade; a new run cancels and waits for the previous one. */
    fun startCascade(trigger: String, mobileOnly: Boolean) {
        VpnLogger.logInfo("startCascade: $trigger (mobileOnly=$mobileOnly)")
        val previous = cascadeJob
        cascadeJob = engineScope.launch { AutoSelectCascade(previous, this@MainActivity, mobileOnly)(this) }
    }

    fun isCascadeRunning(): Boolean = cascadeJob?.isActive == true

    fun isGenerationCurrent(): Boolean = generation == selectionGeneration

    /** Takes the server lists of the accepted config. */
    internal fun applyRuntimeConfig(accepted: AcceptedConfig) {
        val snapshot = accepted.snapshot
        appServers = parseAllServers(snapshot.appServersJson)
        if (appServers.isNotEmpty()) VpnPrefs.prefs.edit().putString("all_servers_json", snapshot.appServersJson).apply()
        submarineServersJson = snapshot.submarineServersJson
        val submarines = runCatching { JSONArray(snapshot.submarineServersJson) }.getOrNull()
        submarineServers = TunnelConfigs.parseSubmarineServers(submarines, ArrayList()).second.map { SubmarineServer(it) }
    }

    /** Fetches the config and takes its servers (blocking: call off the main thread). */
    fun loadServers() {
        val result = TunnelConfigs.getInstance(this, hwid).fetchConfig()
        if (result is SuccessResult) applyRuntimeConfig(result.accepted)
    }

    /** The start of every connect: fresh counters, and the Bunker when it is the chosen server. */
    fun startGeneralMode() {
        connectStartMillis = System.currentTimeMillis()
        probeFailStrikes = 0
        downlinkStrikes = 0
        socksSilentSinceMillis = 0L
        // Without a VK token the open app offers VK sign-in first: the connect's first call opens
        // the offer, its "Пропустить" (the second call) starts the Bunker.
        val bunker = !VpnPrefs.isAutoSelectServer && VpnPrefs.selectedServerUid == "bunker"
        val offered = VpnPrefs.bunkerVkToken.isNotEmpty() || headless || bunkerOfferOpen
        bunkerOfferOpen = bunker && !offered
        if (bunker && offered && vpnMode != VpnMode.BUNKER && bunkerStartJob?.isActive != true) {
            bunkerStartJob = engineScope.launch { StartTurnBunkerCoroutine(this@MainActivity, this).run() }
        }
    }

    /** Before the cascade: the last run's failures are forgotten. */
    fun prepareForConnect() {
        failedServers.clear()
        lastCascadeError = ""
        lastVerifyFailureReason = ""
    }

    /** The server the session runs on. */
    fun setSessionServer(server: ServerInfo) {
        currentProfile = server
        VpnPrefs.setActiveServerName(server.name)
    }

    fun connectVpn(config: RealityConfig) {
        pendingConfig = config
        engineScope.launch { startFullVpnMode(config) }
    }

    suspend fun runHysteriaTunnel(server: ServerInfo) = startHysteriaVpn(this, server)

    suspend fun startHysteriaInline(server: ServerInfo) = startHysteriaInline(this, server)

    fun startHealthProbing() = startHealthProbing(this)

    fun launchXhttp() {
        engineScope.launch { startFullVpn() }
    }

    /** A chosen submarine server: started and committed. */
    fun startSubmarineVpn(server: SubmarineServer) {
        engineScope.launch {
            if (startSubmarineInline(this@MainActivity, server)) {
                vpnMode = VpnMode.SUBMARINE
                currentProfile = null
                tunnelUp = true
                connectPending = false
                VpnPrefs.setActiveServerName(server.snapshot.name)
                updateServiceNotification("🚤 Подводная лодка")
                applyStateToUi(true)
                startTimers()
                startHealthProbing(this@MainActivity)
                reportEvent("submarine", server.snapshot.uid)
            } else {
                connectPending = false
                applyStateToUi()
                if (!headless) Toast.makeText(this@MainActivity, "Подлодка недоступна", Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Fast switch to [server]; the switch tries the next one if it fails. */
    fun switchToServer(server: ServerInfo) {
        fastSwitching = true
        engineScope.launch { fastSwitchToServer(server) }
    }

    /** Fast switch to the fixed server [targetKey] or the next working one, within 30 s. */
    fun performFastSwitch(isFixedMode: Boolean, targetKey: RealityConfig?) {
        fastSwitching = true
        engineScope.launch { FastSwitchJob(this@MainActivity, isFixedMode, FastSwitchTarget(targetKey)).run() }
    }

    /** Reconnect when the tunnel died; one at a time. */
    fun startReconnect(reason: String) {
        if (reconnecting) return
        VpnLogger.logWarning("startReconnect: $reason")
        reconnecting = true
        engineScope.launch { reconnectTask(this@MainActivity) }
    }

    /** After a network change: the optimistic tier again, or a reconnect. */
    fun reconnectOnNetworkChange() {
        engineScope.launch { NetChangeNotifier(this@MainActivity).run(this) }
    }

    /** No physical network: waits for one, then runs the cascade again. */
    fun enterRecoveryMode() {
        if (recoveryJob?.isActive == true) return
        checkingLink = true
        connectPending = false
        recoveryJob = engineScope.launch(Dispatchers.IO) {
            try {
                networkRecoveryLoop(this@MainActivity, System.currentTimeMillis())
            } finally {
                checkingLink = false
            }
        }
    }

    fun showWaitingForNetwork() = postUiMessage(this, "Нет сети. Ожидание...")

    /** A Wi-Fi session not on Hysteria may move to Hysteria when the config has it. */
    fun isHysteriaUpgradeAllowed(): Boolean =
        VpnPrefs.isAutoSelectServer && vpnMode != VpnMode.HYSTERIA && appServers.any { it.transport == "hysteria2" && it.type == "vpn" }

    fun turnReconnectSuccess() = updateServiceNotification("Бункер")

    /** Sends every STOP action to the service. */
    fun stopAllServices() {
        for (action in listOf("com.soltanex.STOP_HEV", "com.soltanex.STOP_XRAY", "com.soltanex.STOP_VPN")) {
            startService(Intent(this, MyVpnService::class.java).setAction(action))
        }
    }

    /** Stops every service and flow, resets the state and the UI. */
    fun disconnect() {
        // A session started by an earlier instance (closed after its headless action) goes down too.
        val owner = sessionOwner
        sessionOwner = null
        if (owner != null && owner !== this) owner.disconnect()
        selectionGeneration++
        connecting = false
        VpnPrefs.setVpnUserWantsOn(false)
        listOf(cascadeJob, hysteriaJob, bunkerStartJob, recoveryJob).forEach { it?.cancel() }
        connectPending = false
        reconnecting = false
        fastSwitching = false
        currentProfile = null
        bunkerVpnDisconnect()
    }

    /**
     * Takes the running session down (services, core, TURN) and shows it; the user's wish to be
     * connected stays. The Bunker heartbeat ends its session with it when TURN cannot come back.
     */
    fun bunkerVpnDisconnect() {
        listOf(healthJob, bunkerJob).forEach { it?.cancel() }
        started = false
        tunnelUp = false
        vpnMode = VpnMode.NONE
        stopAllServices()
        engineScope.launch(Dispatchers.IO) { try { Vpnr.stopTurn() } catch (_: Exception) {} }
        applyStateToUi()
        VpnTileService.requestTileRefresh(this)
    }

    /** The text of the service's notification. */
    fun updateServiceNotification(text: String) {
        // The settings switch "Уведомления" off: the service keeps only its foreground notification.
        if (VpnPrefs.prefs.getBoolean("show_notifications", true)) MyVpnService.serviceInstance?.updateNotification(text)
    }

    /** Shows the connection state in the status line. */
    fun applyStateToUi(connected: Boolean = false, connecting: Boolean = false) =
        applyStateToUi(this, connected, false, if (connecting && !connected) 1 else 2)

    /** Asks for the VPN consent, then opens the system dialog. */
    fun showConfirmationDialog(vpnIntent: Intent) {
        connectRequested = true
        AlertDialog.Builder(this)
            .setTitle("Разрешение VPN")
            .setMessage("Для подключения разрешите приложению создать VPN-соединение.")
            .setPositiveButton("Продолжить") { _, _ -> SwitchRunnable(6, this, vpnIntent).run() }
            .setNegativeButton("Отмена") { _, _ ->
                connectRequested = false
                connectPending = false
                applyStateToUi()
            }
            .setCancelable(false)
            .show()
    }

    /** Every step failed: the dialog offering the Bunker, a retest or sending logs. */
    fun showConnectFailure(sslBlocked: Boolean) = showInFront("Не удалось подключиться") { AlertRunnable(0, it, sslBlocked).run() }

    /**
     * Shows [dialog] on a MainActivity in front: this one while it is open (a headless one then stays
     * open), else one started for it while the app is in front, else one opened from an alert saying [alert].
     */
    fun showInFront(alert: String?, dialog: (MainActivity) -> Unit) = runOnUiThread {
        if (!isFinishing && !isDestroyed) {
            headless = false
            handler.removeCallbacksAndMessages(null)
            dialog(this)
            return@runOnUiThread
        }
        pendingDialog = dialog
        val inFront = getSystemService(ActivityManager::class.java)?.runningAppProcesses
            ?.any { it.processName == packageName && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND } == true
        if (inFront) {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } else if (alert != null) {
            MyVpnService.showAlert(this, alert)
        }
    }

    fun updateTariffDisplay() = postUiMessage(this, "Осталось ${VpnPrefs.remainingGb} ГБ")

    /** Back to this screen with the session's state, and the dialog that waits for a MainActivity in front. */
    fun showMainScreen() {
        keepForeground = true
        val owner = sessionOwner ?: this
        applyStateToUi(owner.tunnelUp || owner.started, owner.connectPending)
        pendingDialog?.let { pendingDialog = null; it(this) }
    }

    /** Closes the activity unless it waits for the VPN consent. */
    fun closeActivity() {
        if (!connectRequested) finish()
    }

    fun closeHeadless() {
        if (headless) closeActivity()
    }

    /** The physical network under the tunnel. */
    fun findUnderlyingNetwork(): Network? {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.allNetworks.firstOrNull { network ->
            val caps = cm.getNetworkCapabilities(network)
            caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }

    fun isOnWifi(): Boolean {
        val network = findUnderlyingNetwork() ?: return false
        return (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).getNetworkCapabilities(network)
            ?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /** TCP connect time to host:port in ms over the physical network, -1 on failure (blocking). */
    fun probeSocketConnect(host: String, port: Int, timeoutMs: Int): Long =
        ProbeSocketConnect(this, host, port, timeoutMs, null).invoke(null, null) as Long

    /** Suspends until the activity is started. */
    suspend fun awaitUiReady() = withStarted { }

    /** Polls the service up to [attempts] times, [intervalMs] apart, until it runs. */
    suspend fun pollUntilReady(attempts: Int, intervalMs: Int): Boolean {
        repeat(attempts) {
            if (MyVpnService.isRunning) return true
            delay(intervalMs.toLong())
        }
        return MyVpnService.isRunning
    }

    /** The first app server whose port answers within [timeoutMs], reporting each try to [listener]. */
    suspend fun findWorkingServer(timeoutMs: Int, listener: ((String) -> Unit)?): ServerInfo? {
        for (server in appServers) {
            listener?.invoke("Проверка: ${server.name}")
            val ms = withContext(Dispatchers.IO) { probeSocketConnect(server.host, server.port, timeoutMs) }
            if (ms >= 0) return server
        }
        return null
    }

    // --- account and reporting flows ---

    /** When a friend activation last marked the device linked; a link check soon after keeps the link. */
    var lastFriendActivationAt = 0L

    /** Asks for the camera before the QR scanner (ActionRunnable 19) is shown. */
    val cameraPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) showQrScanner() else closeHeadless()
    }

    // The send-logs dialog (ActionRunnable 25) and the views the upload writes to.
    var progressDialog: AlertDialog? = null
    var statusText: TextView? = null
    var loadingBar: ProgressBar? = null

    /** Friend devices whose access was set up here, so their set-up is not offered again. */
    @JvmField
    val setUpFriendIds = mutableStateOf(mutableSetOf<Int>())

    /** Friend devices whose "traffic finished" alert was closed. */
    val dismissedAlerts = mutableStateOf(mutableSetOf<Int>())

    /** Receives the VK ID sign-in result (ActionRunnable 20). */
    val vkAuthResultHandler = AuthResultHandler()

    // The mode and server of the running session, sent with every heartbeat.
    private var heartbeatMode: String? = null
    private var heartbeatUid: String? = null
    private var timersJob: Job? = null

    /** Runs the account intents NeonActivity sends; false when the action is none of them. */
    fun handleAccountIntent(intent: Intent?): Boolean {
        when (intent?.action) {
            "com.soltanex.NEON_SEND_LOGS" -> sendLogsToBot()
            "com.soltanex.NEON_CHECK_UPDATE" -> {
                val force = intent.getBooleanExtra("check_force", false)
                CoroutineScope(Dispatchers.IO).launch { checkForUpdate(force) }
            }
            "com.soltanex.NEON_UNLINK" -> {
                val dialog = ProgressDialog.show(this, null, "Удаление устройства…", true)
                CoroutineScope(Dispatchers.IO).launch { DeviceUnlinker(this@MainActivity, dialog).run() }
            }
            "com.soltanex.INSTALL_UPDATE" -> installUpdate(intent.getStringExtra("update_apk_path"))
            // A friend link https://sub.api-relay.example/sub2/<token>: the token is activated.
            Intent.ACTION_VIEW -> {
                VpnPrefs.setPendingFriendToken(intent.data?.lastPathSegment.orEmpty())
                ActionRunnable(this, 11).run()
                handler.postDelayed(ActionRunnable(this, 15), 500L)
            }
            "com.soltanex.NEON_BIND" -> {
                val bind = intent.getIntExtra("neon_bind_action", 0)
                ActionRunnable(this, bind).run()
                // The QR scanner and the VK sign-in close the activity when they end.
                if (bind != 19 && bind != 20) handler.postDelayed(ActionRunnable(this, 15), 500L)
            }
            "com.soltanex.NEON_SHARE_APK" -> {
                ActionRunnable(this, 10).run()
                handler.postDelayed(ActionRunnable(this, 15), 500L)
            }
            "com.soltanex.NEON_SUPPORT_TICKET" -> CoroutineScope(Dispatchers.IO).launch {
                sendSupportTicket(intent.getStringExtra("ticket_message").orEmpty(), intent.getBooleanExtra("ticket_with_logs", false))
                withContext(Dispatchers.Main) { closeHeadless() }
            }
            else -> return false
        }
        return true
    }

    /**
     * Asks the backend for the newest build; a newer one is downloaded and kept in the
     * pending_update_* prefs for the UI to offer. With update checks off only a forced check runs.
     */
    private suspend fun checkForUpdate(force: Boolean) {
        if (force || VpnPrefs.prefs.getBoolean("auto_update_check", true)) {
            try {
                val info = JSONObject(getApi(this, "/api/apk/version") ?: "{}")
                val versionCode = info.optInt("version_code", 0)
                VpnLogger.logInfo("checkUpdate: server=$versionCode installed=308")
                if (versionCode > 308) {
                    // The APK may be larger than the API's usual 2 MiB answer.
                    val apk = RelayApiClient(NetworkClient(this, 3).apply { maxBodyBytes = Int.MAX_VALUE }).get(info.getString("apk_url"), hwid) { it.code == 200 }
                    if (apk != null) {
                        val file = File(filesDir, "update.apk")
                        file.writeBytes(apk.body)
                        VpnPrefs.prefs.edit()
                            .putInt("pending_update_version", versionCode)
                            .putString("pending_update_changelog", info.optString("changelog", ""))
                            .putString("pending_update_apk_path", file.absolutePath)
                            .putBoolean("pending_update_forced", info.optBoolean("forced", false))
                            .apply()
                    }
                }
            } catch (e: Exception) {
                VpnLogger.logError("checkUpdate error: ${e.message}")
            }
        }
        withContext(Dispatchers.Main) { if (headless) closeHeadless() }
    }

    /** Opens the system installer for a downloaded APK through the app's FileProvider. */
    private fun installUpdate(path: String?) {
        try {
            val uri = FileProvider.getUriForFile(this, "$packageName.provider", File(path ?: ""))
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (e: Exception) {
            VpnLogger.logError("installUpdate error: ${e.message}")
            Toast.makeText(this, "Ошибка установки: ${e.message}", Toast.LENGTH_LONG).show()
        }
        if (headless) closeHeadless()
    }

    /** Scans a bind code shown on an already linked device; the camera runs only while the dialog shows. */
    fun showQrScanner() {
        val scanner = DecoratedBarcodeView(this)
        val dialog = AlertDialog.Builder(this)
            .setTitle("Наведите камеру на QR-код")
            .setView(scanner)
            .setNegativeButton("Отмена", ScannerDialogListener(0, scanner))
            .create()
        dialog.setOnShowListener(ScannerResumeListener(scanner))
        // Closed for any reason, the scanner ends a headless run; a scanned code's answer still shows as a toast.
        dialog.setOnDismissListener { ScannerDismissListener(scanner).onDismiss(it); closeHeadless() }
        scanner.decodeSingle { result ->
            dialog.dismiss()
            bindByCode(result.text.trim())
        }
        dialog.show()
    }

    /** Binds this device with a scanned code; BindResultCoroutine shows the answer. */
    fun bindByCode(code: String) {
        CoroutineScope(Dispatchers.IO).launch {
            val body = JSONObject().put("device", hwid).put("code", code).toString().toByteArray()
            val rc = postJson("/api/apk/bind", body)?.code
            VpnLogger.logInfo("bindByCode: rc=$rc")
            withContext(Dispatchers.Main) {
                BindResultCoroutine(rc, this@MainActivity, null).invoke(this, null)
                if (rc == 200) checkLinkStatus()
            }
        }
    }

    /** Activates a pending friend token, then asks the backend for this device's link state. */
    fun checkLinkStatus() {
        checkingLink = true
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val token = VpnPrefs.prefs.getString("pending_friend_token", "") ?: ""
                if (token.isNotEmpty()) SubscriptionFetcher(this@MainActivity, token).fetch()
                linkStatusCheck(this@MainActivity)
            } finally {
                checkingLink = false
            }
        }
    }

    /** A linked device has no bind waiting any more. */
    fun updateLinkUI() {
        if (VpnPrefs.isLinked) BindStateHolder.linked()
    }

    /** After a friend's access was set up its pending pulse stops. */
    fun clearStatusAnimation() {
        ClearStatusAnimation(this, null).invoke(null, null)
    }

    /** Offers, on a MainActivity in front, to open access for a friend device waiting for set-up: a traffic limit in GB, with presets. */
    fun showFriendSetupDialog(deviceId: Int, name: String) {
        if (setUpFriendIds.value.contains(deviceId) || friendDialog?.isShowing == true) return
        showInFront(null) { it.friendSetupDialog(deviceId, name) }
    }

    private fun friendSetupDialog(deviceId: Int, name: String) {
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            setText("3")
        }
        val presets = LinearLayout(this)
        for (gb in intArrayOf(1, 3, 5, 10)) {
            presets.addView(Button(this).apply {
                text = "$gb ГБ"
                setOnClickListener(TextViewValueSetter(input, gb))
            })
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 20, 40, 0)
            addView(input)
            addView(presets)
        }
        friendDialog = AlertDialog.Builder(this)
            .setTitle("Доступ для устройства «$name»")
            .setMessage("Лимит трафика, ГБ")
            .setView(layout)
            .setPositiveButton("Открыть доступ", FriendAccessConfirmListener(input, this, deviceId, name))
            .setNegativeButton("Позже", null)
            .show()
    }

    /** Sends the diagnostics report with a progress dialog; one upload runs at a time. */
    fun sendLogsToBot() {
        if (!logUploadInFlight.compareAndSet(false, true)) {
            ActionRunnable(this, 24).run()
            return
        }
        ActionRunnable(this, 25).run()
        // Closing the dialog ends a headless run (a retry's new dialog replaces this one first).
        progressDialog?.setOnDismissListener { if (it === progressDialog) closeHeadless() }
        CoroutineScope(Dispatchers.IO).launch { LogUploader(this@MainActivity).run() }
    }

    /** Sends the logs after noting why; quiet sends them without the progress dialog. */
    fun sendLogs(note: String, quiet: Boolean) {
        VpnLogger.logInfo(note)
        if (!quiet) {
            sendLogsToBot()
        } else if (logUploadInFlight.compareAndSet(false, true)) {
            CoroutineScope(Dispatchers.IO).launch { LogUploader(this@MainActivity).run() }
        }
    }

    /** The diagnostics report: status, the in-app log, DiagnosticsLogger's event files and UDP path log. */
    fun buildDiagnosticsReport(progress: ProgressCallback?): String {
        val report = StringBuilder(getStatusReport()).append("\n\n=== log ===\n")
        VpnLogger.snapshot().forEach { report.append(it).append('\n') }
        progress?.invoke(40)
        val events = File(noBackupFilesDir, "internal_diagnostics")
        for (name in listOf("events.jsonl.3", "events.jsonl.2", "events.jsonl.1", "events.jsonl")) {
            val file = File(events, name)
            if (file.isFile) report.append("\n=== $name ===\n").append(runCatching { file.readText() }.getOrDefault(""))
        }
        progress?.invoke(70)
        report.append("\n=== udp_path_diag ===\n").append(DiagnosticsLogger.readUdpPathLog(this))
        progress?.invoke(90)
        return report.toString()
    }

    /** Device and connection facts, for tickets and the head of the diagnostics report. */
    fun getStatusReport(): String =
        "device=${Build.MANUFACTURER} ${Build.MODEL} android=${Build.VERSION.RELEASE} api=${Build.VERSION.SDK_INT} version=308\n" +
            "hwid=$hwid linked=${VpnPrefs.isLinked} mode=$vpnMode started=$started connecting=$connectPending " +
            "vpn=${MyVpnService.isRunning} server=${VpnPrefs.prefs.getString("active_server_name", "")}"

    /** Adds a line to the send-logs dialog; callable from any thread. */
    fun showStatus(line: String) {
        runOnUiThread { statusText?.append(line + "\n") }
    }

    /** Posts to the backend over the relay routes: whether it answered 200, and the route that carried it. */
    fun postViaRelay(path: String, body: ByteArray): Pair<Boolean, String> {
        val resp = runCatching { RelayApiClient(NetworkClient(this, 3)).post(path, hwid, body) }.getOrNull()
        return Pair(resp?.code == 200, resp?.route?.label ?: "none")
    }

    /** Posts a JSON body to the backend; null when no route answered. */
    fun postJson(path: String, body: ByteArray): ProtectedApiResponse? =
        runCatching { RelayApiClient(NetworkClient(this, 3)).post(path, hwid, body, "application/json") }.getOrNull()

    /** Keeps an unsent support ticket in prefs. */
    fun savePendingTicket(message: String, includeLogs: Boolean) {
        VpnPrefs.prefs.edit()
            .putString("pending_ticket_message", message)
            .putBoolean("pending_ticket_logs", includeLogs)
            .apply()
    }

    fun addLogSendRecord(via: String, detail: String, kind: String, ok: Boolean) = MainActivity.addLogSendRecord(via, detail, kind, ok)

    /** Sends the logs and the ticket that a failed send kept; each is cleared once it arrived. */
    suspend fun sendPendingReports() {
        val logs = VpnPrefs.prefs.getString("pending_log_body", "").orEmpty()
        if (logs.isNotEmpty() && postViaRelay("/api/apk/logs", logs.toByteArray()).first) {
            VpnPrefs.prefs.edit().putString("pending_log_body", "").apply()
        }
        val ticket = VpnPrefs.prefs.getString("pending_ticket_message", "").orEmpty()
        if (ticket.isEmpty()) return
        // A failed send keeps it again.
        VpnPrefs.prefs.edit().remove("pending_ticket_message").apply()
        sendSupportTicket(ticket, VpnPrefs.prefs.getBoolean("pending_ticket_logs", false))
    }

    fun showSupportTicketQueued() {
        Toast.makeText(this, "Нет связи. Обращение сохранено.", Toast.LENGTH_LONG).show()
    }

    /**
     * While a session is up: every minute the traffic left and friend devices waiting for set-up
     * are checked; every five minutes a heartbeat is sent and depleted friend devices looked up.
     */
    fun startTimers() {
        timersJob?.cancel()
        timersJob = CoroutineScope(Dispatchers.IO).launch {
            var minute = 0
            while (true) {
                delay(60_000L)
                if (!started && !tunnelUp) break
                minute++
                TrafficRefresher(this@MainActivity).refresh()
                FriendPendingChecker(this@MainActivity).run()
                if (minute % 5 == 0) {
                    HeartbeatSender(this@MainActivity, heartbeatMode, heartbeatUid).run()
                    FriendTrafficLoader(this@MainActivity).load()
                }
            }
        }
    }

    /** Sends the heartbeat for a new connection and keeps its mode and server for the periodic ones. */
    fun reportEvent(mode: String, serverUid: String?) {
        heartbeatMode = mode
        heartbeatUid = serverUid
        CoroutineScope(Dispatchers.IO).launch { HeartbeatSender(this@MainActivity, mode, serverUid).run() }
    }

    companion object {
        // --- connect core (static) ---

        /** Set from connect() until disconnect(); the service asks for a reconnect while it is set. */
        @JvmField @Volatile var connecting = false

        /** Bumped by each selection and each disconnect; flows of an older one stop. */
        @JvmField @Volatile var selectionGeneration = 0L

        /** The instance whose flows run the session: the last one that connected. */
        @Volatile var sessionOwner: MainActivity? = null
        /** The friend set-up offer on screen, whichever MainActivity shows it. */
        private var friendDialog: AlertDialog? = null
        /** A dialog for the user that waits for a MainActivity in front. */
        @Volatile var pendingDialog: ((MainActivity) -> Unit)? = null
        private var wakeReceiver: WakeReconnectReceiver? = null

        /**
         * The status line for a connect step: [status] 1 a connect runs, 2 it settled (up when
         * [visualConnecting]), 3 it failed; [showButton] shows the button that cancels the search.
         */
        fun applyStateToUi(activity: MainActivity, visualConnecting: Boolean, showButton: Boolean, status: Int) = activity.runOnUiThread {
            val text = when {
                status == 1 -> "Подключение..."
                status == 3 -> "Не удалось подключиться"
                visualConnecting -> "Подключено"
                else -> "Отключено"
            }
            StatusMessageRunnable(activity, text, R.color.onPrimaryContainer).run()
            activity.findViewById<Button>(R.id.connect_cancel)?.visibility = if (showButton) Button.VISIBLE else Button.GONE
        }

        /** A connect that found nothing ends: nothing pending, the status line as [applyStateToUi] shows it. */
        @JvmStatic
        fun resetConnection(activity: MainActivity, visualConnecting: Boolean, showButton: Boolean, status: Int) {
            activity.connectPending = false
            applyStateToUi(activity, visualConnecting, showButton, status)
        }

        fun switchToServer(activity: MainActivity, server: ServerInfo) = activity.switchToServer(server)

        fun postJson(activity: MainActivity, path: String, body: ByteArray) = activity.postJson(path, body)

        fun savePendingTicket(activity: MainActivity, message: String, includeLogs: Boolean) = activity.savePendingTicket(message, includeLogs)

        /** Shows [text] in the status line; callable from any thread. */
        fun postUiMessage(activity: MainActivity, text: String) =
            activity.runOnUiThread(StatusMessageRunnable(activity, text, R.color.onPrimaryContainer))

        /** Restarts the health probe loop for the new session (off the main thread: its probes block). */
        fun startHealthProbing(activity: MainActivity) {
            activity.healthJob?.cancel()
            activity.healthJob = activity.engineScope.launch(Dispatchers.IO) { healthProbeLoop(activity, this) }
        }

        /** A linked device whose subscription runs until today or later (expires_at, ISO date first). */
        @JvmStatic
        fun isSubscriptionActive(): Boolean {
            val expires = VpnPrefs.expiresAt
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            return VpnPrefs.isLinked && expires.length >= 10 && expires.take(10) >= today
        }

        /** App servers from a JSON array (all_servers_json, the config's app servers). */
        fun parseAllServers(json: String): List<ServerInfo> {
            val array = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
            return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { o ->
                val apps = o.optJSONArray("apps")?.let { a -> MutableList<String?>(a.length()) { a.optString(it) } }
                val security = o.optString("security")
                ServerInfo(
                    o.optString("name", o.optString("host")), o.optString("host"), o.optInt("port", 443), o.optString("sni"),
                    // The config's Reality keys and Hysteria password are the keys validateAppServer reads.
                    o.optString("").ifEmpty { null }, o.optString("").ifEmpty { null },
                    o.optString("transport").ifEmpty { if (security.equals("reality", true)) "reality" else "xhttp" },
                    o.optString("type", "vpn"), o.optString("path").ifEmpty { null }, o.optString("mode").ifEmpty { null }, o,
                    o.optString("uid").ifEmpty { null }, apps, o.optString("").ifEmpty { null },
                    o.optString("hyObfs").ifEmpty { null }, o.optString("hyObfsPassword").ifEmpty { null }, o.optBoolean("allowInsecure", false),
                )
            }
        }

        /** Reality servers from vpn_servers_json. */
        fun parseVpnServers(json: String): List<RealityConfig> {
            val array = JSONArray(json)
            return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map { o ->
                RealityConfig(o.optString("host"), o.optInt("port", 443), o.optString("sni"), o.optString("pbk"), o.optString("sid"), o.optString("name"))
            }
        }

        private fun serviceIntent(activity: MainActivity, action: String) = Intent(activity, MyVpnService::class.java).setAction(action)

        /** Starts TUN, core and hev for a Hysteria server. */
        suspend fun startHysteriaInline(activity: MainActivity, server: ServerInfo) {
            for (action in listOf("com.soltanex.START_VPN", "com.soltanex.START_XRAY", "com.soltanex.START_HEV")) {
                activity.startForegroundService(
                    serviceIntent(activity, action).putExtra("vpn_mode", false).putExtra("hysteria_mode", true)
                        .putExtra("hy_host", server.host).putExtra("hy_port", server.port).putExtra("hy_sni", server.sni)
                        .putExtra("hy_password", server.hyPassword).putExtra("hy_obfs", server.hyObfs)
                        .putExtra("hy_obfs_password", server.hyObfsPassword).putExtra("hy_insecure", server.allowInsecure)
                        .putExtra("sfu_mode", true)
                )
                delay(500)
            }
        }

        /** Starts TUN, core and hev for a Reality or XHTTP server (the extras fast switch sends). */
        suspend fun startRealityService(activity: MainActivity, server: ServerInfo) {
            for (action in listOf("com.soltanex.START_VPN", "com.soltanex.START_XRAY", "com.soltanex.START_HEV")) {
                val intent = serviceIntent(activity, action).putExtra("vpn_mode", server.transport == "reality")
                if (server.transport == "reality") {
                    intent.putExtra("vpn_host", server.host).putExtra("vpn_port", server.port).putExtra("vpn_sni", server.sni)
                        .putExtra("vpn_pbk", server.pbk ?: "").putExtra("vpn_sid", server.sid ?: "")
                }
                activity.startForegroundService(intent)
                delay(500)
            }
        }

        /** Starts a submarine server (TUN, its core, hev); false when its address cannot be resolved. */
        @JvmStatic
        suspend fun startSubmarineInline(activity: MainActivity, server: SubmarineServer): Boolean {
            val snapshot = server.snapshot
            // A legacy endpoint needs an address: its forced POP, else a DNS lookup.
            val ip = if (snapshot.profile !is LegacyEndpoint) null else snapshot.forcedIp()
                ?: withContext(Dispatchers.IO) { ResolveHostAddress(snapshot.getServerHost(), null).invoke(this, null) as String? }
                ?: return false
            val session = SubmarineSession(TunnelConfigs.serializeSnapshot(snapshot), ip)
            activity.startForegroundService(serviceIntent(activity, "com.soltanex.START_VPN").putExtra("vpn_mode", false).putExtra("submarine_mode", true))
            delay(500)
            activity.startForegroundService(
                serviceIntent(activity, "com.soltanex.START_SUBMARINE_XRAY")
                    .putExtra("submarine_resolved_ip", session.resolvedIp).putExtra("submarine_runtime_snapshot", session.snapshotJson)
            )
            delay(2000)
            activity.startForegroundService(serviceIntent(activity, "com.soltanex.START_HEV").putExtra("sfu_mode", false))
            delay(500)
            return true
        }

        /** Up to three connectivity probes a second apart; true at the first that passes. */
        @JvmStatic
        suspend fun checkTunnelAlive(activity: MainActivity, tag: String?): Boolean {
            val startedAt = System.currentTimeMillis()
            for (attempt in 1..3) {
                if (withContext(Dispatchers.IO) { verifySwitchConnectivity(activity) }) {
                    VpnLogger.logInfo("checkTunnelAlive($tag): alive after ${System.currentTimeMillis() - startedAt}ms (attempt $attempt)")
                    return true
                }
                delay(1000)
            }
            VpnLogger.logWarning("checkTunnelAlive($tag): dead (${activity.lastVerifyFailureReason})")
            return false
        }

        /** The local SOCKS port: answering a CONNECT, not listening, or listening but dead (blocking). */
        @JvmStatic
        fun probeSocks(): TunnelHealth {
            val port = MyVpnService.activeSocksPort
            if (port <= 0) return TunnelHealth.PORT_CLOSED
            return try {
                Socket().use { socket ->
                    try {
                        socket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 1500)
                    } catch (e: Exception) {
                        return TunnelHealth.PORT_CLOSED
                    }
                    socket.soTimeout = 3000
                    TunnelConfigs.socksHandshake(
                        BufferedInputStream(socket.getInputStream()), BufferedOutputStream(socket.getOutputStream()),
                        "www.google.com", MyVpnService.activeSocksUser, MyVpnService.activeSocksPass,
                    )
                    TunnelHealth.ALIVE
                }
            } catch (e: Exception) {
                TunnelHealth.DEAD
            }
        }

        /** The tunnel as a whole: ALIVE when the connectivity probe passes (blocking). */
        @JvmStatic
        fun probeTunnel(): TunnelHealth = if (probeConnectivity().ok) TunnelHealth.ALIVE else TunnelHealth.DEAD

        /** An HTTPS request through the tunnel to the 204 page (blocking). */
        @JvmStatic
        fun probeConnectivity(): StageResult = GoogleConnectivityCheck(5000, null).invoke(null, null) as StageResult

        /** Whether the tunnel reaches the internet; a failure is kept as lastVerifyFailureReason (blocking). */
        @JvmStatic
        fun verifySwitchConnectivity(activity: MainActivity): Boolean {
            val result = probeConnectivity()
            if (!result.ok) activity.lastVerifyFailureReason = result.describe()
            return result.ok
        }

        /** False when the core sent bytes since the last check but received none. */
        @JvmStatic
        fun isDownlinkFlowing(activity: MainActivity): Boolean {
            val tx = Vpnr.txBytes()
            val rx = Vpnr.rxBytes()
            val dead = tx > activity.lastTxBytes && rx == activity.lastRxBytes
            activity.lastTxBytes = tx
            activity.lastRxBytes = rx
            return !dead
        }

        // --- account and reporting flows (static) ---

        /** Set while a log upload runs. */
        val logUploadInFlight = AtomicBoolean(false)

        /** Set by the first instance of a process: at the launch after a failed send it sends what was kept. */
        val pendingResent = AtomicBoolean(false)

        fun addLogSendRecord(via: String, detail: String, kind: String, ok: Boolean) {
            VpnLogger.logInfo("logSend: $kind via $via ok=$ok ($detail)")
        }

        /** GET from the backend over the relay routes: the body of a 200, else null. */
        fun getApi(activity: MainActivity, path: String): String? =
            runCatching { RelayApiClient(NetworkClient(activity, 3)).get(path, activity.hwid) { it.code == 200 } }
                .getOrNull()?.bodyText()

        fun reportEvent(activity: MainActivity, mode: String, serverUid: String?) = activity.reportEvent(mode, serverUid)
    }
}
