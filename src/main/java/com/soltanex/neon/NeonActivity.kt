/*
 * Hosts the whole app UI in a single Compose tree and runs start-up and foreground work. onCreate
 * prepares preferences, restores the bind-pending state into BindStateHolder, sets the API
 * context, the logger and the system bars, then sets content that shows one top screen chosen from
 * shared mode objects: onboarding, paywall, subscription browser, or the main navigation wrapped
 * in the editor and tool overlays. onStart restarts a bind sync while a bind is pending and the
 * account is unlinked, and launches an inbox start-up job at most once a minute across all
 * instances. onStop cancels only the bind sync.
 */
package com.soltanex.neon

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import app.vpn.VpnLogger
import app.vpn.VpnPrefs

import app.vpn.ui.ActivityHelper
import app.vpn.ui.ApiClient
import app.vpn.ui.BindPendingSync
import app.vpn.ui.BindStateHolder
import app.vpn.ui.NeonViewModel
import app.vpn.ui.InboxStartupJob

class NeonActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent, whose bottom bar reports its height to it from a
     * layout callback.
     */
    private lateinit var viewModel: NeonViewModel
    /**
     * Holds the current bind-pending sync so onStart can cancel an earlier one before launching
     * another and onStop can stop it.
     */
    private var syncJob: Job? = null
    /**
     * Registered as a field initializer, before the activity is started, which the activity-result
     * API requires for launch to work.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        { _: Boolean -> }
    )

    companion object {
        @Volatile
        var demoShown = false
        @Volatile
        var updateCheckStarted = false
        // Kept in the companion so the one-minute throttle in onStart spans every instance in the
        // process; starting at 0 lets the first onStart always run the job.
        @Volatile
        private var lastSyncTime = 0L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window set-up for this API level runs before super.onCreate.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[NeonViewModel::class.java]
        ActivityHelper.track(this)

        VpnPrefs.initialize(this)
        // A linked account cannot be pending a bind, so both the stored flag and the in-memory
        // holder are cleared; otherwise the holder is restored from preferences, with method and
        // status filled only while the stored flag is true.
        if (VpnPrefs.isLinked) {
            VpnPrefs.clearBindPending()
            BindStateHolder.setPending(false)
            BindStateHolder.setPendingMethod("")
            BindStateHolder.setStatus("")
        } else {
            BindStateHolder.setPending(VpnPrefs.prefs.getBoolean("bind_pending", false))
            BindStateHolder.setPendingMethod(if (BindStateHolder.isPending()) VpnPrefs.prefs.getString("bind_pending_method", "") ?: "" else "")
            BindStateHolder.setStatus(if (BindStateHolder.isPending()) "Ожидание подтверждения" else "")
        }
        // Set only when empty, and with the application context so the client holds no reference
        // to this activity.
        if (ApiClient.appContext == null) ApiClient.appContext = applicationContext
        // Однократная миграция: принудительно включаем whitelist-режим.
        if (!VpnPrefs.prefs.getBoolean("whitelist_forced_v235", false)) {
            VpnPrefs.prefs.edit()
                .putBoolean("always_whitelist_mode", true)
                .apply()
            VpnPrefs.prefs.edit().putBoolean("whitelist_forced_v235", true).apply()
        }

        // A logger failure is swallowed so start-up goes on without logging.
        runCatching { VpnLogger.init(this.cacheDir) }

        enableEdgeToEdge()
        // Sets both bars to light icons on a dark backdrop; with edge-to-edge the bars sit over
        // the app's own background layer.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = false
        }

        // Alerts and the status notification need it from Android 13 on; asked once at start.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Read once from the launching intent and handed only to the subscription browser.
        val initialBrowseDemo = intent?.getStringExtra("neon_demo")

        setContent {
            // The bottom bar is shown while this is true; the navigation graph toggles it through
            // onHeaderVisibilityChange.
            var headerVisible by remember { mutableStateOf(true) }
            val uiScale = rememberNeonRuntimeUiScale()

            VpnTheme {
                CompositionLocalProvider(ProfileTextImageUrlLoadingEnabled provides true) {
                    Box(modifier = Modifier.fillMaxSize()) {
                        BackgroundLayer()

                        // When several handlers are enabled, the one composed last takes priority,
                        // so back closes profile backup first, then more tools, then the
                        // subscription browser.
                        BackHandler(enabled = SubscriptionBrowserMode.isActive) {
                            SubscriptionBrowserMode.close()
                        }
                        BackHandler(enabled = MoreToolsMode.isActive) {
                            StoredConfigMode.close()
                            MoreToolsMode.close()
                        }
                        // Discards the pending edit before closing the editor, so unsaved profile
                        // changes are dropped, then leaves backup mode.
                        BackHandler(enabled = ProfileBackupMode.isActive) {
                            ProfileEditorMode.discardProfileEdit()
                            ProfileEditorMode.closeProfileEditor()
                            ProfileBackupMode.close()
                        }

                        // Starts from the stored first-launch flag, true when absent, so a fresh
                        // install shows onboarding; OnboardingScreen gets the state, and any value
                        // other than true lets the other branches show.
                        val onboarding = remember { mutableStateOf<Any?>(VpnPrefs.prefs.getBoolean("is_first_launch", true)) }
                        val paywallActive = !SubscriptionState.paywallPassed
                        val subscriptionBrowserActive = SubscriptionBrowserMode.isActive
                        val profileEditorActive = ProfileEditorMode.isProfileEditorActive
                        val moreToolsActive = MoreToolsMode.isActive
                        val profileBackupModeActive = ProfileBackupMode.isActive

                        Box(modifier = Modifier.fillMaxSize()) {
                            // Order matters: the first launch's onboarding, then the paywall hides
                            // everything, then the subscription browser, then the main layer.
                            when {
                                onboarding.value == true -> OnboardingScreen(onboarding)
                                paywallActive -> {
                                    PaywallScreen(onPassed = {})
                                }
                                subscriptionBrowserActive -> {
                                    SubscriptionBrowserScreen(
                                        onBack = { SubscriptionBrowserMode.close() },
                                        onPickTariffs = {
                                            SubscriptionBrowserMode.close()
                                            HomeNavigationBrowserMode.open()
                                        },
                                        initialBrowseDemo = initialBrowseDemo,
                                    )
                                }
                                else -> {
                                    // The overlays for editor, more tools and backup wrap the
                                    // scaffold passed as trailing content; opening backup closes
                                    // more tools first, and closing the editor also closes
                                    // stored-config and more-tools modes.
                                    ProfileEditorStandaloneLayer(
                                        profileEditorActive = profileEditorActive,
                                        moreToolsOnly = moreToolsActive,
                                        profileBackupModeActive = profileBackupModeActive,
                                        onOpenMarketTab = { NavigationCoordinator.changeSelectedNavTab(NavigationCoordinator.NEON_NAV_TAB_MARKET) },
                                        onOpenMoreBackup = {
                                            MoreToolsMode.close()
                                            ProfileBackupMode.open()
                                        },
                                        onCloseProfileEditor = {
                                            ProfileEditorMode.closeProfileEditor()
                                            StoredConfigMode.close()
                                            MoreToolsMode.close()
                                        },
                                    ) {
                                        // Content insets are zero because edge-to-edge insets are
                                        // left to the inner screens; the scaffold padding, which
                                        // then covers only the bottom bar, is applied and consumed
                                        // so children do not add it again.
                                        Scaffold(
                                            containerColor = Color.Transparent,
                                            contentWindowInsets = WindowInsets(0, 0, 0, 0),
                                            bottomBar = {
                                                if (headerVisible) {
                                                    // Reports the bar's measured height in pixels to the
                                                    // view model on every layout pass.
                                                    NeonBottomNavigation(
                                                        modifier = Modifier.onGloballyPositioned { coords ->
                                                            viewModel.setBottomNavHeightPx(coords.size.height)
                                                        },
                                                    )
                                                }
                                            },
                                        ) { padding ->
                                            Box(Modifier.padding(padding).consumeWindowInsets(padding)) {
                                                MainNavigationGraph(onHeaderVisibilityChange = { headerVisible = it })
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Cancels any sync left from an earlier start so at most one runs.
        syncJob?.cancel()

        if (BindStateHolder.isPending() && !VpnPrefs.isLinked) {
            // The job runs in a fresh IO scope not tied to the lifecycle; onStop cancels it
            // through syncJob.
            syncJob = CoroutineScope(Dispatchers.IO).launch(block = BindPendingSync(this))
        }

        // Runs the startup job at most once a minute.
        val now = System.currentTimeMillis()
        // The test is strictly greater: with starts at 0 s and 45 s the job runs once, a start at
        // 61 s runs it again, and a gap of exactly 60 000 ms does not.
        if (now - lastSyncTime > 60_000L) {
            lastSyncTime = now
            // Not kept in syncJob, so onStop leaves this job running.
            CoroutineScope(Dispatchers.IO).launch(block = InboxStartupJob(this))
        }
    }

    override fun onStop() {
        // Only the bind sync is cancelled; clearing the reference lets the next onStart decide
        // afresh.
        syncJob?.cancel(null)
        syncJob = null
        super.onStop()
    }
}
