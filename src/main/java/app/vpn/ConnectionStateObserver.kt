/*
 * Reacts to four event streams from one collector class. The kind value picks the stream: service
 * connection states, tunnel health states, network-change times or transport-switch times. Each
 * handler reads the service's current state and the manager's stores, then writes preferences,
 * status and error state, or schedules a reconnect or self-heal through the manager. Some state is
 * shared between handlers. lastAttemptTime enforces the dead-tunnel cooldown. reconnectPending is
 * latched by a network change during a transitional state and consumed when the connection
 * settles. The network and transport handlers reset the reachability cache timestamp.
 */
package app.vpn

import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.connect.SmartConnectStore
import app.report.ConnectionReportBuilder
import app.util.NetworkBucket
import com.drarirel.app.R
import com.drarirel.app.vpn.DrariRelService
import com.drarirel.app.vpn.VpnKeepaliveWorker
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * kind must match the element type of the collected flow, because emit casts blindly and a
 * mismatch throws ClassCastException.
 */
internal class ConnectionStateObserver(
    private val manager: VpnConnectionManager,
    private val kind: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(
        value: Any?,
    ) {
        when (kind) {
            0 -> onConnectionState(value as ConnectionState)
            1 -> checkDeadTunnel(value as HealthState)
            2 -> onNetworkChange(value as Long)
            else -> onTransportSwitch(value as Long)
        }
    }

    /**
     * Acts only on a Dead health state while the service reports Connected, and at most once per
     * 30-second cooldown window.
     */
    suspend fun checkDeadTunnel(healthState: HealthState) {
        if (healthState != HealthState.Dead) return
        if (DrariRelService.connectionState.value != ConnectionState.Connected) return
        val now: Long = System.currentTimeMillis()
        // For example, a last attempt at 100000 ms and now at 120000 ms gives a gap of 20000, so
        // the event is skipped.
        if (now - manager.lastAttemptTime < 30000L) {
            Log.i("VpnConnectionManager", "Dead tunnel detected but cooldown active, skipping")
            return
        }
        // With no network, waits 3 s once. If the network is still missing, it only sets the error
        // and returns without stamping lastAttemptTime, so a later Dead event can try again.
        if (!manager.networkMonitor.hasNetworkFlow.value) {
            Log.i("VpnConnectionManager", "Dead tunnel detected but no network, waiting before reconnect")
            delay(3000L)
            if (!manager.networkMonitor.hasNetworkFlow.value) {
                // String resource id of the "no network" message
                manager.errorResState.value = R.string.error_network_unavailable
                return
            }
        }
        // Stamped before the slow steps below, so repeated Dead emissions during this rotation hit
        // the cooldown.
        manager.lastAttemptTime = now
        Log.w("VpnConnectionManager", "DEAD_DATA_PATH active tunnel detected, scheduling route rotation")
        val engine = manager.smartConnectEngine
        val activeTransport: app.vpn.NetworkType = manager.networkMonitor.transportFlow.value
        // Rejects the current path for the active transport before the reconnect, so rotation can
        // move away from it.
        engine.rejectActiveDeadDataPath(activeTransport)
        val serverId: String? = engine.getActiveServerId()
        if (serverId != null) {
            val store = manager.smartStore
            val transport: app.vpn.NetworkType = manager.networkMonitor.transportFlow.value
            // The dead counter is kept per operator-and-transport bucket and per server. A stored
            // 2 becomes 3 here.
            val bucket: String = NetworkBucket.keyFor(manager.carrierProvider.readOperatorName(), transport)
            val statsKey: String = SmartConnectStore.statsPrefix(bucket, serverId)
            val deadsKey: String = statsKey + "deads"
            val prefs = store.prefs
            val deads: Int = prefs.getInt(deadsKey, 0) + 1
            prefs.edit().putInt(deadsKey, deads).apply()
        }
        manager.statusState.value = "\u0421\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u043d\u0435\u0441\u0442\u0430\u0431\u0438\u043b\u044c\u043d\u043e, \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0430\u0435\u043c \u043c\u0430\u0440\u0448\u0440\u0443\u0442..."
        // String resource id of the "reconnecting" message
        manager.errorResState.value = R.string.error_route_switching
        // A report is only built when both server id and protocol are known. It is launched on the
        // manager scope, so sending it does not delay the reconnect below.
        val reportServerId: String? = engine.getActiveServerId()
        if (reportServerId != null) {
            val protocol: String? = engine.getActiveProtocolName()
            if (protocol != null) {
                val report = ConnectionReportBuilder(manager.appContext, manager.carrierProvider)
                    .build(manager.currentDiagnostics())
                    .copy(phase = "active", protocol = protocol, reason = "DEAD_DATA_PATH")
                manager.scope.launch(block = ReportDeadPathCoroutine(manager, reportServerId, protocol, report))
            }
        }
        // Reconnects after a 1000 ms delay, regardless of whether a report was sent.
        manager.scheduleReconnect("dead tunnel", 1000L)
    }

    private suspend fun onConnectionState(connectionState: ConnectionState) {
        // Dispatches on ordinal. Ordinal 1 only marks the connected flag, and ordinal 3 is
        // ignored.
        when (connectionState.ordinal) {
            1 -> manager.vpnStateStore.prefs.edit().putBoolean("connected", true).apply()
            // Ordinal 2 clears reconnect attempts, backoff history and any latched network change
            // before recording the session.
            2 -> {
                manager.reconnectAttempts = 0
                val backoffPolicy = manager.backoffPolicy
                backoffPolicy.lastHealAt = null
                backoffPolicy.failureCount = 0
                manager.reconnectPending = false
                val protocolName: String? = manager.smartConnectEngine.getActiveProtocolName()
                val protocolKey: String = (protocolName ?: "").lowercase(Locale.ROOT)
                // The listed protocols keep the stored system lockdown state. Any other protocol,
                // including an unknown one read as an empty string, clears both the persisted and
                // in-memory value.
                when (protocolKey) {
                    "xray_xhttp", "hysteria2", "tuic", "vless", "xray_reality" -> Unit
                    else -> {
                        val lockdownStore = manager.lockdownStore
                        lockdownStore.prefs.edit().remove("system_lockdown_state").apply()
                        lockdownStore.systemLockdownState.value = null
                    }
                }
                val protocol: String = manager.smartConnectEngine.getActiveProtocolName() ?: ""
                val serverId: String? = manager.smartConnectEngine.getActiveServerId()
                val name: String? = DrariRelService.connectedServerName.value
                // Falls back to the current time when the service has no start time.
                val since: Long = DrariRelService.connectedSinceEpochMs.value ?: System.currentTimeMillis()
                manager.vpnStateStore.prefs.edit()
                    .putBoolean("connected", true)
                    .putBoolean("ever_connected", true)
                    .putString("protocol", protocol)
                    .putString("server_id", serverId)
                    .putString("server_name", name)
                    .putLong("connected_since", since)
                    .apply()
                val keepaliveScheduler = manager.keepaliveScheduler
                val constraints: Constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
                // The keepalive runs every 15 minutes and requires a connected network. KEEP
                // leaves any already enqueued work of the same unique name untouched, so
                // reconnects do not reset its schedule.
                val request: PeriodicWorkRequest =
                    PeriodicWorkRequest.Builder(VpnKeepaliveWorker::class.java, 15L, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .addTag("somon_vpn_keepalive")
                        .build()
                // A scheduling failure is logged and does not interrupt the rest of the connect
                // handling.
                kotlin.runCatching {
                    WorkManager.getInstance(keepaliveScheduler.context)
                        .enqueueUniquePeriodicWork("somon_vpn_keepalive", ExistingPeriodicWorkPolicy.KEEP, request)
                }.onFailure { throwable: Throwable ->
                    Log.w("VpnKeepalive", "Keepalive schedule failed", throwable)
                }
                val tunnel: VpnTunnelController = manager.tunnelController
                // Stopping first replaces any previous probe loop. Counters are then reset so the
                // new session starts from a neutral health state.
                tunnel.stop()
                tunnel.state.value = HealthState.Unknown
                tunnel.consecutiveFailures = 0
                tunnel.consecutiveHealthy = 0
                tunnel.lastDeadAt = 0L
                tunnel.probeJob = tunnel.scope.launch(block = HealthProbeLoop(tunnel))
                Log.i("VpnHealthMonitor", "Health monitoring started")
                val bundleJob = manager.bundleJob
                // Returns early while a bundle refresh job is still active, so this path never
                // starts a second one.
                if (bundleJob != null && bundleJob.isActive) return
                manager.bundleJob = manager.scope.launch(block = BundleRefreshCoroutine(manager))
            }
            3 -> return
            // Ordinals 0 and 4 stop health probing and bundle refresh, then clear progress. A
            // latched network change is consumed here with one retry after 800 ms, but only if
            // auto-reconnect is on.
            0, 4 -> {
                manager.tunnelController.stop()
                manager.bundleJob?.cancel()
                manager.bundleJob = null
                manager.progressState.value = null
                if (manager.reconnectPending) {
                    manager.reconnectPending = false
                    if (manager.lockdownStore.isAutoReconnectEnabled()) {
                        Log.i(
                            "VpnConnectionManager",
                            "Settled into Failed after a network change; retrying once on the new transport"
                        )
                        manager.scheduleReconnect("handoff during connect", 800L)
                    }
                }
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    private suspend fun onNetworkChange(seenAt: Long) {
        // Zeroing the timestamp invalidates the cached reachability, forcing the next cached check
        // to ask the monitor.
        manager.backendReachability.timestamp = 0L
        if (!manager.lockdownStore.isAutoReconnectEnabled()) {
            Log.i("VpnConnectionManager", "Network change ignored: auto-reconnect disabled")
        } else {
            val state: ConnectionState = DrariRelService.connectionState.value
            val protocol: String = manager.smartConnectEngine.getActiveProtocolName() ?: ""
            // An aminyx session that is connected is left alone, with no reconnect scheduled.
            if (state == ConnectionState.Connected && protocol.equals("aminyx", ignoreCase = true)) {
                Log.i("VpnConnectionManager", "Network change left to $protocol: it migrates the session itself (RFC-0027)")
            } else if (state == ConnectionState.Connected) {
                val transport: app.vpn.NetworkType = manager.networkMonitor.transportFlow.value
                // A controlled handoff reconnects after 800 ms. Otherwise a null delay leaves the
                // timing to scheduleReconnect.
                if (manager.smartConnectEngine.needsControlledHandoff(transport)) {
                    Log.i("VpnConnectionManager", "Underlying transport changed to $transport; restarting tunnel socket")
                    manager.scheduleReconnect("transport handoff", 800L)
                } else {
                    manager.scheduleReconnect("network change", null)
                }
            } else if (state == ConnectionState.Failed) {
                manager.selfHeal("network change")
            } else {
                // Transitional states only latch the change. The settle branch of
                // onConnectionState retries once it is consumed.
                manager.reconnectPending = true
                Log.i(
                    "VpnConnectionManager",
                    "Network changed while state=$state; latched for the settle"
                )
            }
        }
    }

    private suspend fun onTransportSwitch(switchedAt: Long) {
        // Same cache reset as onNetworkChange. Unlike that handler, states other than Failed and
        // Connected are neither latched nor acted on.
        manager.backendReachability.timestamp = 0L
        if (!manager.lockdownStore.isAutoReconnectEnabled()) {
            Log.i("VpnConnectionManager", "Transport switch ignored: auto-reconnect disabled")
        } else {
            val state: ConnectionState = DrariRelService.connectionState.value
            if (state == ConnectionState.Failed) {
                manager.selfHeal("transport switch")
            } else if (state == ConnectionState.Connected) {
                Log.i("VpnConnectionManager", "Transport switch while connected; restarting tunnel socket")
                val job = manager.verifyJob
                // A pending network verification is cancelled, so it cannot race the confirmed
                // handoff reconnect scheduled below.
                if (job != null && job.isActive) {
                    Log.i(
                        "VpnConnectionManager",
                        "Cancelling pending network verification for confirmed transport handoff"
                    )
                    manager.verifyJob?.cancel(null)
                    manager.verifyJob = null
                }
                manager.scheduleReconnect("transport handoff", 800L)
            }
        }
    }
}
