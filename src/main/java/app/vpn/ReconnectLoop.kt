/*
 * Runs one reconnect attempt with backoff. After a network change it first probes the current
 * tunnel and returns early if it is still usable; otherwise it counts the reconnect, publishes
 * Reconnecting, waits for a network, and reconnects through the smart-connect engine.
 * launchGateState stays true for the whole run and is cleared in the outer finally, even on early
 * return or cancellation.
 */
package app.vpn

import android.util.Log
import app.connect.SmartConnectStore
import app.util.NetworkBucket
import com.drarirel.app.R
import com.drarirel.app.vpn.ReconnectHoldService
import com.drarirel.app.vpn.DrariRelService
import kotlinx.coroutines.delay

// Reconnect with exponential backoff. After a network change the current tunnel is probed first
// and the reconnect is skipped unless the data path is dead.
internal class ReconnectLoop(
    private val manager: VpnConnectionManager,
    private val delayOverride: Long?,
    private val reason: String,
) {
    private fun networkUp(): Boolean = manager.networkMonitor.hasNetworkFlow.value

    private fun isConnected(): Boolean =
        DrariRelService.connectionState.value == ConnectionState.Connected

    private fun updateDebug(message: String) {
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(message = message)
    }

    suspend fun run() {
        manager.launchGateState.value = true
        try {
            // Backoff doubles and caps at the third attempt: attempts 0, 1 and 2 give 1500, 3000
            // and 6000 ms, and 3 or more give 12000 ms. The count is read before the increment
            // below.
            val delayMs = delayOverride ?: ((1L shl minOf(manager.reconnectAttempts, 3)) * 1500L)
            Log.i("VpnConnectionManager", "Reconnect scheduled ($reason) attempt=${manager.reconnectAttempts} delay=${delayMs}ms")
            // Only this reason probes first, and the delay lets the new transport settle before
            // the tunnel is refreshed; any failed condition falls through to a full reconnect.
            if (reason == "network change") {
                updateDebug("checking tunnel after $reason")
                delay(delayMs)
                if (networkUp() && isConnected() && evaluateHealth(manager.tunnelController.refresh())) return
            }

            manager.reconnectAttempts++
            manager.smartConnectEngine.getActiveServerId()?.let { serverId ->
                val store = manager.smartStore
                // Stats are keyed by carrier/transport bucket plus server id, so each pair keeps
                // its own reconnect count.
                val carrier = NetworkBucket.keyFor(manager.carrierProvider.readOperatorName(), manager.networkMonitor.transportFlow.value)
                val prefix = SmartConnectStore.statsPrefix(carrier, serverId)
                store.prefs.edit().putInt(
                    prefix + "reconnects",
                    store.prefs.getInt(prefix + "reconnects", 0) + 1,
                ).apply()
            }
            DrariRelService.updateState(ConnectionState.Reconnecting)
            manager.statusState.value = "Соединение нестабильно, переключаем маршрут..."
            updateDebug("trying another server (${manager.reconnectAttempts}/3)")
            // A network-change reconnect already slept delayMs before probing, so the countdown is
            // skipped to avoid waiting twice.
            if (reason != "network change") {
                manager.countdown(delayMs)
            }

            if (!networkUp()) {
                Log.i("VpnConnectionManager", "No network, waiting for connectivity")
                DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(message = "waiting for network")
                var waited = 0L
                // Polls every 500 ms for at most 15 s (up to 30 checks) and exits as soon as the
                // network returns.
                while (!networkUp() && waited < 15000L) {
                    delay(500L)
                    waited += 500L
                }
                // Still offline, so the attempt ends as Failed without touching the current
                // connection.
                if (!networkUp()) {
                    Log.w("VpnConnectionManager", "Network wait timeout")
                    DrariRelService.updateState(ConnectionState.Failed)
                    DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(error = "No network available")
                    manager.errorResState.value = R.string.error_network_unavailable
                    manager.progressState.value = null
                    return
                }
            }

            manager.progressState.value = null
            val hold = ReconnectHoldService.lock
            VkTurnNotifier.start(manager.appContext)
            try {
                // The 500 ms pause after disconnect separates teardown of the old tunnel from the
                // new connect, which receives the pinned server id and name.
                manager.smartConnectEngine.disconnect()
                delay(500L)
                val connected = manager.smartConnectEngine.connect(
                    manager.networkMonitor.transportFlow.value,
                    manager.vpnStateStore.pinnedServerId(),
                    manager.vpnStateStore.pinnedServerName(),
                )
                if (!connected) {
                    manager.errorResState.value = R.string.error_reconnect_failed
                }
            } finally {
                // Runs even if connect throws or the coroutine is cancelled. It drops one count of
                // the shared hold under its lock, and reaching zero posts teardown to the main
                // thread.
                synchronized(hold) {
                    if (hold.startId != 0 && --hold.startId == 0) {
                        ReconnectHoldService.mainHandler.post { ReconnectHoldService.tryTeardown() }
                    }
                }
            }
        } finally {
            manager.launchGateState.value = false
        }
    }

    // Returns true when the reconnect must be skipped: the tunnel validated on the new transport,
    // or it only showed soft failures.
    private suspend fun evaluateHealth(first: HealthState): Boolean {
        var health = first
        var checks = 1
        // Degraded is re-checked at most twice more, one second apart, giving three refreshes in
        // total including the one passed in.
        while (health == HealthState.Degraded && checks < 3) {
            delay(1000L)
            health = manager.tunnelController.refresh()
            checks++
        }
        when (health) {
            HealthState.Healthy -> {
                manager.smartConnectEngine.promoteActiveForNetwork(manager.networkMonitor.transportFlow.value)
                Log.i("VpnConnectionManager", "Skipping reconnect after $reason; tunnel validated on new transport")
                DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(message = "tunnel survived $reason")
                manager.progressState.value = null
                return true
            }
            // Marks the active server's data path dead for this transport; false lets run()
            // continue to a reconnect.
            HealthState.Dead -> {
                manager.smartConnectEngine.rejectActiveDeadDataPath(manager.networkMonitor.transportFlow.value)
                return false
            }
            else -> {
                Log.i("VpnConnectionManager", "Deferring reconnect after $reason; health has only soft failures")
                manager.progressState.value = null
                return true
            }
        }
    }
}
