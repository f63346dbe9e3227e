package testutil

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import app.vpn.VpnPrefs
import com.soltanex.MainActivity
import backend.BackendStandIn
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.time.Duration

/**
 * Shared harness for tests and the start command: the backend stand-in on this machine (the
 * routes' dial host and port point at it), a physical network Robolectric can offer, main-looper
 * settling, and reading / tapping what a screen shows.
 */
object AppHarness {
    val backend: BackendStandIn by lazy {
        BackendStandIn().also {
            val port = it.start()
            System.setProperty("api.dial.host", "127.0.0.1")
            System.setProperty("api.dial.port", port.toString())
        }
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Starts the backend, offers a validated Wi-Fi network and binds the app's prefs. */
    fun setUp(): BackendStandIn {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        VpnPrefs.initialize(context)
        // A session an earlier test left up goes down the way the user takes it down; its service commands are dropped.
        MainActivity.sessionOwner?.disconnect()
        shadowOf(context as Application).clearStartedServices()
        MainActivity.pendingDialog = null
        return backend
    }

    /** Runs the main looper along real time, so IO work can post back, until [done] or [ms] pass. */
    fun settle(ms: Long = 1500, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        return done()
    }

    private fun composeRoots(v: View): List<ViewRootForTest> =
        (if (v is ViewRootForTest) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } } ?: emptyList())

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        composeRoots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun textViews(v: View): List<String> =
        (if (v is TextView && v.visibility == View.VISIBLE && v.text.isNotEmpty()) listOf(v.text.toString()) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { textViews(g.getChildAt(it)) } } ?: emptyList())

    /** The texts the screen shows: Compose text nodes, then plain TextViews. */
    fun texts(activity: Activity): List<String> =
        nodes(activity).mapNotNull { n ->
            (n.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }
                ?: n.config.getOrNull(SemanticsProperties.EditableText)?.text)?.takeIf { it.isNotBlank() }
        } + textViews(activity.window.decorView)

    /** Taps the first clickable node showing [text] (or holding a child that does). */
    fun click(activity: Activity, text: String) {
        val node = nodes(activity).firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
        } ?: error("no \"$text\" on screen: ${texts(activity)}")
        var p: SemanticsNode? = node
        while (p != null && p.config.getOrNull(SemanticsActions.OnClick) == null) p = p.parent
        (p ?: error("\"$text\" is not clickable")).config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    /** Draws the window into a PNG (real pixels under Robolectric's native graphics). */
    fun savePng(activity: Activity, file: File) {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
