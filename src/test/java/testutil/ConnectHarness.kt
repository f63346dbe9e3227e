package testutil

import android.app.Application
import android.content.Intent
import android.provider.Settings
import app.vpn.TunnelConfigs
import app.vpn.VpnPrefs
import com.soltanex.MainActivity
import com.soltanex.MyVpnService
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.cancel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import vpnr.Vpnr

/**
 * Connect tests: a device the backend stand-in marks paid and linked, a config the stand-in
 * serves, MainActivity as its intents start it, and the service commands the app sends delivered
 * to a real MyVpnService (Robolectric only records them).
 */
object ConnectHarness {
    private var service: ServiceController<MyVpnService>? = null
    private var startId = 0
    /** Every command the app sent to the service, in order. */
    val sent = mutableListOf<Intent>()
    /** The backend stand-in's port: a server there answers. */
    val port: Int get() = System.getProperty("api.dial.port")!!.toInt()

    fun actions() = sent.map { it.action.orEmpty().removePrefix("com.soltanex.") }

    /** An app_servers entry; the hidden key "" carries the credential validateAppServer asks for. */
    fun server(uid: String, transport: String, port: Int, type: String = "vpn") =
        """{"uid":"$uid","name":"$uid","host":"127.0.0.1","port":$port,"transport":"$transport","type":"$type","sni":"example.com","":"k-$uid"}"""

    fun config(vararg servers: String) = """{"app_servers":[${servers.joinToString(",")}]}"""

    /**
     * Fresh static state, [config] served by the backend, the device marked paid and linked there
     * ([paid]) and VPN consent given or not; then MainActivity opened plainly and the app's own
     * link check run.
     */
    fun start(config: (Int) -> String, paid: Boolean = true, consent: Boolean = true): ActivityController<MainActivity> {
        val backend = AppHarness.setUp()
        service?.destroy()
        service = null
        sent.clear()
        Vpnr.stopXray()
        Vpnr.stopTurn()
        // Robolectric's VpnService.prepare asks for consent until told it was given.
        ShadowVpnService.setPrepareResult(if (consent) null else Intent("android.net.vpn.action.CONSENT"))
        TunnelConfigs.instance = null
        MyVpnService.isRunning = false
        MyVpnService.activeSocksPort = 0
        backend.configJson = config(port)
        // The backend keeps devices for the whole run: an unpaid one needs an id no test paid for.
        if (!paid) Settings.Secure.putString(AppHarness.context.contentResolver, Settings.Secure.ANDROID_ID, "unpaid${System.nanoTime()}")
        val hwid = TunnelConfigs.deviceIdHash(AppHarness.context)
        backend.linkDevice(hwid, "tester")
        if (paid) backend.markPaid(hwid)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().checkLinkStatus()
        check(settle(10_000) { !controller.get().checkingLink && VpnPrefs.isLinked }) { "link check failed" }
        return controller
    }

    /** An intent for MainActivity as NeonActivity, the tile or the service send it. */
    fun intent(action: String) = Intent(AppHarness.context, MainActivity::class.java).setAction("com.soltanex.$action")

    /** Delivers the recorded service intents to one MyVpnService, as the system would. */
    fun pump() {
        val app = shadowOf(AppHarness.context as Application)
        while (true) {
            val intent = app.nextStartedService ?: break
            if (intent.component?.className != MyVpnService::class.java.name) continue
            sent += intent
            val current = service
            val controller = if (current == null || shadowOf(current.get()).isStoppedBySelf) {
                current?.destroy()
                Robolectric.buildService(MyVpnService::class.java, intent).create().also { service = it }
            } else current
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Runs the main looper along real time (delivering service commands) until [done] or [ms] pass. */
    fun settle(ms: Long, done: () -> Boolean = { false }) = AppHarness.settle(ms) { pump(); done() }

    /** Whether something accepts TCP on the local [port]. */
    fun answers(port: Int) = port > 0 && runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 1000) } }.isSuccess

    /** Ends what a test left running: the activities' flows and the service. */
    fun tearDown(vararg activities: MainActivity) {
        activities.forEach { it.engineScope.cancel() }
        service?.destroy()
        service = null
        Vpnr.stopXray()
        Vpnr.stopTurn()
    }
}
