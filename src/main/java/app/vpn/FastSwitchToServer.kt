package app.vpn

import android.content.Intent

import com.soltanex.MainActivity
import com.soltanex.MyVpnService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Fast switch: restarts HEV, VPN and XRAY for [config] and verifies the connection.
 * If verification fails, tries the next server; once none are left, falls back to the full cascade.
 */
suspend fun MainActivity.fastSwitchToServer(config: ServerInfo) {
    // Step 1: Stop HEV and XRAY
    val stopHevForSwitch = Intent(this, MyVpnService::class.java).apply {
        action = "com.soltanex.STOP_HEV"
    }
    startService(stopHevForSwitch)
    // Fixed pauses separate the service commands. The order is: stop HEV, stop XRAY, start VPN,
    // start XRAY, start HEV.
    delay(300)
    val stopXrayForSwitch = Intent(this, MyVpnService::class.java).apply {
        action = "com.soltanex.STOP_XRAY"
    }
    startService(stopXrayForSwitch)
    delay(500)

    // Step 2: Start VPN and XRAY on new server
    val vpnSwitchIntent = Intent(this, MyVpnService::class.java).apply {
        action = "com.soltanex.START_VPN"
        // Only the reality transport sends host, port, SNI, pbk and sid. A null pbk or sid is sent
        // as an empty string.
        if (config.transport == "reality") {
            putExtra("vpn_mode", true)
            putExtra("vpn_host", config.host)
            putExtra("vpn_port", config.port)
            putExtra("vpn_sni", config.sni)
            putExtra("vpn_pbk", config.pbk ?: "")
            putExtra("vpn_sid", config.sid ?: "")
        } else {
            putExtra("vpn_mode", false)
        }
    }
    startForegroundService(vpnSwitchIntent)
    delay(500)
    // XRAY receives exactly the same extras as the VPN start above.
    val xraySwitchIntent = Intent(this, MyVpnService::class.java).apply {
        action = "com.soltanex.START_XRAY"
        if (config.transport == "reality") {
            putExtra("vpn_mode", true)
            putExtra("vpn_host", config.host)
            putExtra("vpn_port", config.port)
            putExtra("vpn_sni", config.sni)
            putExtra("vpn_pbk", config.pbk ?: "")
            putExtra("vpn_sid", config.sid ?: "")
        } else {
            putExtra("vpn_mode", false)
        }
    }
    startForegroundService(xraySwitchIntent)
    delay(1000)

    // Step 3: Start HEV
    val hevIntentSwitch = Intent(this, MyVpnService::class.java).apply {
        action = "com.soltanex.START_HEV"
    }
    // HEV starts last, after the longest pause.
    startForegroundService(hevIntentSwitch)

    delay(500)

    // Step 4: Verify the connection
    val switchVerified = withContext(Dispatchers.Default, VerifyConnectionCoroutine(this, null))
    if (switchVerified) {
        // started is true only for reality servers of type "vpn". Every other verified server is
        // recorded as XHTTP mode.
        val switchIsVpn = config.transport == "reality" && config.type == "vpn"
        vpnMode = if (switchIsVpn) VpnMode.VPN_REALITY else VpnMode.XHTTP
        started = switchIsVpn
        tunnelUp = true
        fastSwitching = false
        setSessionServer(config)
        val switchNotifName = if (switchIsVpn) "VPN подключено" else config.name
        updateServiceNotification(switchNotifName)
        applyStateToUi(true)
        // Retry and timing counters are reset to zero after a verified switch.
        attemptCount = 0
        errorCode = 0
        firstPacketAt = 0L
        keepAliveAt = 0L
        retunr = 0
        startHealthProbing()
        // The event label checks transport "xhttp" first, then type "x5" gives "x5_reality", and
        // anything else is "reality".
        reportEvent(
            when {
                config.transport == "xhttp" -> "xhttp"
                config.type == "x5" -> "x5_reality"
                else -> "reality"
            }, config.uid
        )
        VpnLogger.instance.logInfo("fastSwitchToServer: done, verified on ${config.name}")
    } else {
        // Switch failed — try the next server
        VpnLogger.instance.logWarning("fastSwitchToServer: verification FAILED for ${config.name}")
        fastSwitching = false
        // The failed server's uid is added to failedServers before the next server is requested. A
        // null uid is not added.
        config.uid?.let { failedServers.add(it) }
        val next = withContext(Dispatchers.Default, NextServerCoroutine(this, null))
        if (next != null) {
            VpnLogger.instance.logInfo("fastSwitchToServer: trying next → ${next.name}")
            switchToServer(next)
        } else {
            // All VPN/x5 servers exhausted — fall back to the full cascade
            VpnLogger.instance.logWarning("fastSwitchToServer: VPN/x5 exhausted, falling through to full cascade")
            // failedServers is emptied and all services are stopped once no next server is
            // returned, before the full cascade starts.
            failedServers.clear()
            stopAllServices()
            delay(500)
            startCascade(trigger = "fastswitch-exhausted", false)
        }
    }
}
