package com.soltanex

import android.content.Context
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import app.vpn.TunnelConfigs

/** Quick settings tile: shows whether the tunnel is up and toggles it. */
class VpnTileService : TileService() {
    override fun onStartListening() {
        showState()
    }

    override fun onClick() {
        MyVpnService.toggle(this)
        showState()
    }

    private fun showState() {
        val tile = qsTile ?: return
        tile.state = if (MyVpnService.isRunning) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.label = "VPNR"
        tile.updateTile()
    }

    companion object {
        /** Asks the system to bind the tile so it redraws the current state. */
        fun requestTileRefresh(context: Context) = TunnelConfigs.requestTileRefresh(context)
    }
}
