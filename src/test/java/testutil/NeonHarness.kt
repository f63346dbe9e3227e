package testutil

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import app.vpn.TunnelConfigs
import app.vpn.VpnPrefs
import app.vpn.ui.ApiClient
import app.vpn.ui.BindStateHolder
import app.vpn.ui.InboxManager
import com.soltanex.neon.MoreToolsMode
import com.soltanex.neon.NavigationCoordinator
import com.soltanex.neon.NeonActivity
import com.soltanex.neon.ProfileBackupMode
import com.soltanex.neon.ProfileEditorMode
import com.soltanex.neon.SubscriptionBrowserMode
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.util.UUID
import kotlin.coroutines.ContinuationInterceptor

/** NeonActivity under test: a fresh device each time, and the screen read across its dialogs too. */
object NeonHarness {
    val backend get() = AppHarness.backend

    /** The backend, a device of this test's own (android_id) and the screen state reset. */
    fun freshDevice(): String {
        AppHarness.setUp()
        // Past the first launch's onboarding; AppStartTest walks through it itself.
        VpnPrefs.prefs.edit().putBoolean("is_first_launch", false).apply()
        freeUiDispatcher()
        Settings.Secure.putString(AppHarness.context.contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString())
        ApiClient.appContext = null
        newProcess()
        return TunnelConfigs.deviceIdHash(AppHarness.context)
    }

    /** What a new process of the app starts with: no inbox in memory, the startup job due, the home tab. */
    fun newProcess() {
        NeonActivity::class.java.getDeclaredField("lastSyncTime").apply { isAccessible = true }.setLong(null, 0L)
        InboxManager.inboxMessages.value = emptyList()
        InboxManager.popupQueue.value = emptyList()
        InboxManager.dismissedIds.clear()
        BindStateHolder.setPending(false)
        SubscriptionBrowserMode.close(); MoreToolsMode.close(); ProfileBackupMode.close(); ProfileEditorMode.closeProfileEditor()
        NavigationCoordinator.changeSelectedNavTab(NavigationCoordinator.NEON_NAV_TAB_HOME)
    }

    private val launched = mutableListOf<ActivityController<*>>()

    fun launch(): ActivityController<NeonActivity> = Robolectric.buildActivity(NeonActivity::class.java).setup().also { launched += it }

    /** Destroys the screens a test launched, so their loops do not run on into later tests. */
    fun tearDown() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        AppHarness.settle(100)
    }

    /** Compose's UI dispatcher is one per JVM; a callback Robolectric dropped at a reset stalls it. */
    private fun freeUiDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
    }

    /** A device the stand-in holds linked and paid; the app's own startup link check passes the paywall. */
    fun paidActivity(): Pair<NeonActivity, String> {
        val hwid = freshDevice()
        backend.linkDevice(hwid, "tester")
        backend.markPaid(hwid)
        val activity = launch().get()
        check(waitFor(activity, "Профиль")) { "no main layer: ${texts(activity)}" }
        return activity to hwid
    }

    private fun roots(activity: Activity): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    private fun composeRoots(v: View): List<ViewRootForTest> =
        (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } } ?: emptyList())

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // As Compose's own test rule does, pending measure and layout run before the tree is read.
        roots(activity).flatMap(::composeRoots).forEach { it.measureAndLayoutForTest(); walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /** The texts of the window and its open dialogs. */
    fun texts(activity: Activity): List<String> = nodes(activity).mapNotNull { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }?.takeIf { it.isNotBlank() }
    }

    fun waitFor(activity: Activity, text: String, ms: Long = 10_000): Boolean =
        AppHarness.settle(ms) { texts(activity).any { it.contains(text) } }

    /** The last node showing [text] (a dialog's over the window's). */
    fun node(activity: Activity, text: String): SemanticsNode =
        nodes(activity).lastOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
            ?: error("no \"$text\" on screen: ${texts(activity)}")

    /** The style a text node was laid out with (its colour and font size resolved). */
    fun textStyle(node: SemanticsNode): TextStyle =
        mutableListOf<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }.single().layoutInput.style

    /** Taps the last node showing [text], or the clickable holding it. */
    fun click(activity: Activity, text: String) = tap(node(activity, text))

    /** Taps the first node carrying [property] (e.g. the first switch). */
    fun clickFirst(activity: Activity, property: SemanticsPropertyKey<*>) = tap(nodes(activity).first { it.config.getOrNull(property) != null })

    private fun tap(node: SemanticsNode) {
        var p: SemanticsNode? = node
        while (p != null && p.config.getOrNull(SemanticsActions.OnClick) == null) p = p.parent
        p!!.config[SemanticsActions.OnClick].action!!.invoke()
        AppHarness.settle(300)
    }

    /** Types [text] into the last text field on screen. */
    fun type(activity: Activity, text: String) {
        nodes(activity).last { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        AppHarness.settle(200)
    }

    /** The activities the screen started since the last call, oldest first. */
    fun started(activity: Activity): List<Intent> =
        generateSequence { shadowOf(activity).nextStartedActivity }.toList().asReversed()
}
