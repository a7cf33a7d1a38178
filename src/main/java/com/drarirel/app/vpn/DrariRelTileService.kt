/*
 * Runs the quick-settings tile. While the system shows it, a main-thread scope runs
 * tileStateCollector for this service, and the scope is cancelled when listening stops. A tap
 * reads the shared connection state and either asks the connection manager to connect or stops it.
 * refreshTile turns the current state into the tile's active flag and, on Android 10 and later, a
 * subtitle.
 */
package com.drarirel.app.vpn

import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import app.vpn.ConnectionState
import app.vpn.VpnActionSwitchMap
import app.vpn.VpnConnectionManager
import app.vpn.tileStateCollector
import com.drarirel.app.DrariRelApp
import com.drarirel.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** The quick-settings tile: shows the VPN state while visible; a tap connects or disconnects. */
class DrariRelTileService : TileService() {
    /**
     * Non-null only between onStartListening and onStopListening. Each start builds a fresh scope,
     * so a cancelled one is not reused.
     */
    private var listening: CoroutineScope? = null

    override fun onStartListening() {
        super.onStartListening()
        // SupervisorJob keeps a failing child from cancelling the scope. Main.immediate runs on
        // the main thread without redispatching when already there.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        listening = scope
        scope.launch { tileStateCollector(this@DrariRelTileService) }
    }

    override fun onStopListening() {
        listening?.cancel()
        listening = null
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        val manager = (applicationContext as DrariRelApp).component.vpnConnectionManagerProvider.get() as VpnConnectionManager
        when (DrariRelService.connectionState.value) {
            // Only the two idle states start a connect; Connecting, Reconnecting, Connected or any
            // other state stops the VPN.
            ConnectionState.Disconnected, ConnectionState.Failed -> manager.requestConnect()
            else -> manager.stop()
        }
    }

    fun refreshTile() {
        // With no tile, as outside listening, nothing is updated.
        val tile = qsTile ?: return
        val state = DrariRelService.connectionState.value
        // Any mapped value other than 1 to 4 shows the failed subtitle.
        val subtitleRes = when (VpnActionSwitchMap.`$EnumSwitchMapping$0`[state.ordinal]) {
            1 -> R.string.tile_state_connected
            2 -> R.string.tile_state_connecting
            3 -> R.string.tile_state_reconnecting
            4 -> R.string.tile_state_disconnected
            else -> R.string.tile_state_failed
        }
        tile.state = if (state == ConnectionState.Disconnected || state == ConnectionState.Failed) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = getString(subtitleRes)
        tile.updateTile()
    }
}
