/*
 * Manages the VPN connection lifecycle: loading the server list, connecting and stopping on
 * request, and recovering automatically from a failed connection. Construction builds the
 * SmartConnectEngine, starts network monitoring and launches coroutines on one shared scope. Those
 * coroutines call selfHeal, refresh the launch gate, or feed ConnectionStateObserver whenever
 * network, service or tunnel state changes. selfHeal, scheduleReconnect and disconnect share the
 * backoff policy, the attempt counter, connectPaused and reconnectLoopJob, so the order of resets
 * matters. Progress, status and error are exposed as read-only StateFlows and written only through
 * the private flows or their internal accessors.
 */
package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.util.Log
import androidx.work.WorkManager
import app.account.EntitlementCache
import app.account.EntitlementManager
import app.connect.BundleOrder
import app.connect.ConnectionPrefs
import app.connect.LaunchGateChecker
import app.connect.LockdownStore
import app.connect.ProbeResultStore
import app.connect.ProxyCredentials
import app.connect.RemoteConfigStore
import app.connect.ServerRegistry
import app.connect.SmartConnectStore
import app.connect.SyncMarker
import app.connect.VpnConfigRepository
import app.keepalive.KeepaliveScheduler
import app.probe.ProbeOrchestrator
import app.purchase.BillingManager
import com.drarirel.app.R
import com.drarirel.app.vpn.ConnectionHealthChecker
import com.drarirel.app.vpn.SmartConnectEngine
import com.drarirel.app.vpn.DrariRelService
import com.drarirel.app.vpn.XrayVpnService
import com.drarirel.app.diagnostics.DiagnosticsCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class VpnConnectionManager(
    private val serverRegistry: ServerRegistry,
    private val configRepo: VpnConfigRepository,
    internal val smartStore: SmartConnectStore,
    bypassResolver: BillingManager,
    internal val serverStore: ProxyCredentials,
    @JvmField internal val entitlementCache: EntitlementCache,
    remoteConfigStore: RemoteConfigStore,
    probeStore: ProbeResultStore,
    internal val carrierProvider: OperatorNameReader,
    probeOrchestrator: ProbeOrchestrator,
    @JvmField internal val lockdownStore: LockdownStore,
    internal val subscriptionRepository: EntitlementManager,
    internal val vpnStateStore: ConnectionPrefs,
    internal val backendReachability: SyncMarker,
    private val launchGateChecker: LaunchGateChecker,
    internal val appContext: Context,
) {
    /**
     * A SupervisorJob lets one child coroutine fail, for example refreshServers throwing, without
     * cancelling the collectors launched beside it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default);
    @JvmField val smartConnectEngine: SmartConnectEngine;
    val networkMonitor: NetworkMonitor;
    val tunnelController: TunnelHealthMonitor;
    @Volatile var reconnectPending: Boolean;
    @Volatile var connectPaused: Boolean;
    /**
     * This is compared against 3 in scheduleReconnect. disconnect, selfHeal and the give-up path
     * reset it to 0.
     */
    @Volatile var reconnectAttempts: Int;
    @Volatile var lastAttemptTime: Long;
    /**
     * While this job is active, both scheduleReconnect and selfHeal refuse to start another
     * reconnect.
     */
    var reconnectLoopJob: Job?;
    var bundleJob: Job?;
    var connectJob: Job?;
    /**
     * requestConnect replaces this job and stop cancels it. disconnect alone leaves it running.
     */
    private var watchdogJob: Job? = null;
    val backoffPolicy: BackoffPolicy;
    val keepaliveScheduler: KeepaliveScheduler;
    /**
     * Holds the whole seconds left in countdown. null means no countdown is shown.
     */
    private val _progress = MutableStateFlow<Int?>(null);
    val progress: StateFlow<Int?>;
    private val _status = MutableStateFlow<String?>(null);
    val status: StateFlow<String?>;
    /**
     * Holds a string resource id for the UI. The give-up path in scheduleReconnect sets it to
     * R.string.error_reconnect_failed.
     */
    private val _errorRes = MutableStateFlow<Int?>(null);
    val errorRes: StateFlow<Int?>;
    private val _launchGateReady = MutableStateFlow(false);
    val launchGateReady: StateFlow<Boolean>;
    // The same flows, writable by the observer and the loops.
    internal val errorResState get() = _errorRes
    internal val statusState get() = _status
    internal val progressState get() = _progress
    /** Raised while a reconnect runs. */
    internal val launchGateState = MutableStateFlow(false)
    /** A check launched after a network handoff, cancelled when the next one starts. */
    @Volatile var verifyJob: Job? = null
    /**
     * Lazy, so the collector is only built on the first currentDiagnostics call.
     */
    private val diagnostics by lazy { DiagnosticsCollector(appContext, carrierProvider) }
    init {
        // The lambdas are evaluated each time the engine calls them, so it reads the current
        // RuntimeRegistry values and fingerprint rather than a snapshot taken at construction.
        smartConnectEngine = SmartConnectEngine(serverRegistry, configRepo, ConnectionHealthChecker(), smartStore, appContext, bypassResolver, probeStore, carrierProvider, probeOrchestrator, remoteConfigStore, { RuntimeRegistry.currentBestServer.value }, { RuntimeRegistry.currentBestProtocol.value }, { networkMonitor.captureCurrentFingerprint() }, { RuntimeRegistry.latestAvailableServers.value });
        networkMonitor = NetworkMonitor(appContext);
        tunnelController = TunnelHealthMonitor(scope, XrayVpnService);
        reconnectPending = false;
        connectPaused = false;
        reconnectAttempts = 0;
        lastAttemptTime = 0L;
        reconnectLoopJob = null;
        bundleJob = null;
        connectJob = null;
        progress = _progress.asStateFlow();
        status = _status.asStateFlow();
        errorRes = _errorRes.asStateFlow();
        // base cooldown 15 s, doubled per failure up to 2^4
        backoffPolicy = BackoffPolicy().apply {
            baseDelayMs = 15000L;
            maxShift = 4;
        };
        keepaliveScheduler = KeepaliveScheduler(appContext, 22);
        launchGateReady = _launchGateReady.asStateFlow();
        networkMonitor.startMonitoring();
        scope.launch { refreshServers() };
        // Every true emission tries a self-heal. selfHeal's own checks and cooldown stop repeated
        // emissions from stacking reconnects.
        scope.launch { networkMonitor.hasNetworkFlow.collect { if (it) selfHeal("network available") } };
        // Every state emission calls selfHeal, but it acts only when the state is Failed.
        scope.launch { DrariRelService.connectionState.collect { selfHeal("state change") } };
        scope.launch { _launchGateReady.value = launchGateChecker.check() };
        // After that the gate follows connectivity, reusing the backend check for two minutes.
        scope.launch { networkMonitor.hasNetworkFlow.collect { _launchGateReady.value = CachedConnectivityCoroutine(this@VpnConnectionManager).invoke() } };
        // The observer reacts to state, health, network and transport changes.
        scope.launch(block = ConnectionStateWatcherCoroutine(this));
        // The tunnel state is collected without drop, so its current value reaches the observer at
        // once. The integer passed to each observer tells it which source fired.
        scope.launch { tunnelController.state.collect(ConnectionStateObserver(this@VpnConnectionManager, 1)) };
        // drop(1) skips the value replayed on collection, so only later changes reach the
        // observer.
        scope.launch { networkMonitor.lastSeenAtFlow.drop(1).collect(ConnectionStateObserver(this@VpnConnectionManager, 2)) };
        scope.launch { networkMonitor.switchedAtFlow.drop(1).collect(ConnectionStateObserver(this@VpnConnectionManager, 3)) };
    }
    /**
     * Publishes the seconds left, rounded up, ticking at most once a second. Example: 2500 ms
     * shows 3, then 2 at 1500 ms, then 1 at 500 ms; the final 500 ms delay follows, then null. A
     * value of zero or less clears at once. Cancellation during delay leaves the last number
     * published.
     */
    suspend fun countdown(remaining: Long) {
        var remaining = remaining;
        if (remaining <= 0L) {
            _progress.value = null;
            return;
        }
        while (remaining > 0L) {
            val seconds = ((remaining + 999L) / 1000L).toInt();
            _progress.value = seconds;
            val delayMs = minOf(1000L, remaining);
            delay(delayMs);
            remaining -= delayMs;
        }
        _progress.value = null;
    }
    /**
     * Fills the registry only when it is empty, trying the stored servers first and then the
     * network. A fetch failure becomes an empty list. Fetched servers are saved before they
     * replace the registry. Enrichment runs in every case.
     */
    suspend fun refreshServers() {
        if (serverRegistry.servers().isEmpty()) {
            val cached = serverStore.loadServers();
            if (cached.isNotEmpty())
                serverRegistry.replaceAll(cached);
            if (serverRegistry.servers().isEmpty()) {
                val fetched = runCatching { configRepo.fetchServers() }.getOrNull().orEmpty();
                if (fetched.isNotEmpty()) {
                    serverStore.save(fetched);
                    serverRegistry.replaceAll(fetched);
                }
            }
        }
        enrichServerBundle()
    }
    /**
     * Clears the attempt counter and backoff, so the next Failed state can heal with no cooldown
     * because lastHealAt is null. It does not cancel connectJob or the watchdog; stop does that.
     */
    fun disconnect(reason: DisconnectReason) {
        reconnectAttempts = 0;
        reconnectLoopJob?.cancel();
        reconnectLoopJob = null;
        _progress.value = null;
        backoffPolicy.lastHealAt = null;
        backoffPolicy.failureCount = 0;
        when (reason) {
            // Only these reasons erase the persisted connection record. SystemRevoke and Explicit
            // keep it.
            DisconnectReason.UserStop, DisconnectReason.TransportFailure, DisconnectReason.AuthExpired, DisconnectReason.EntitlementLost -> vpnStateStore.prefs.edit().putBoolean("connected", false).remove("protocol").remove("server_id").remove("server_name").remove("connected_since").apply();
            DisconnectReason.SystemRevoke, DisconnectReason.Explicit -> {}
        }
        // A failing WorkManager cancel is logged, not rethrown, so the tunnel is still stopped.
        runCatching { WorkManager.getInstance(keepaliveScheduler.context).cancelUniqueWork("somon_vpn_keepalive") }.onFailure { Log.w("VpnKeepalive", "Keepalive cancel failed", it) };
        tunnelController.stop()
    }
    /**
     * Returns Ignored while a connection is active or starting. It returns Rejected without
     * access, or when VpnService.prepare returns an Intent, meaning the user has not yet approved
     * the VPN.
     */
    fun requestConnect(): StartupListener {
        val current = DrariRelService.connectionState.value;
        if (current == ConnectionState.Connected || current == ConnectionState.Connecting || current == ConnectionState.Reconnecting)
            return StartupListener.Ignored;
        if (!entitlementCache.hasAccess())
            return StartupListener.Rejected;
        if (VpnService.prepare(appContext) != null)
            return StartupListener.Rejected;
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(error = null);
        // Connecting is set before the job launches, so a second call arriving meanwhile returns
        // Ignored.
        DrariRelService.updateState(ConnectionState.Connecting);
        connectJob?.cancel();
        connectJob = scope.launch { smartConnectEngine.connect() };
        // While a session the user started lasts, access is checked every 10 minutes.
        watchdogJob?.cancel();
        watchdogJob = scope.launch { WatchdogLoop(this@VpnConnectionManager).run() };
        return StartupListener.Started
    }
    fun currentNetworkType(): NetworkType = appContext.currentNetworkType()
    /**
     * Clearing connectPaused matters because a paused flag would otherwise block every later
     * selfHeal and scheduleReconnect. The engine's cancel suspends, so it runs in the scope.
     */
    fun stop() {
        connectJob?.cancel();
        connectJob = null;
        watchdogJob?.cancel();
        connectPaused = false;
        disconnect(DisconnectReason.UserStop);
        scope.launch { smartConnectEngine.cancel() }
    }
    /**
     * Enriches only the first server, and only while it has at most one config and the bundle
     * lists at least two entries. The bundle order comes first in the merge. Example: order [A,B]
     * and protocols [B,C] give [A,B,C], which grows 2 to 3, so the registry is updated. Protocols
     * [A,B] give no growth and the method returns.
     */
    suspend fun enrichServerBundle() {
        val current = serverRegistry.servers().firstOrNull() ?: return;
        if (current.configs.size > 1)
            return;
        val order = runCatching { configRepo.fetchServerBundle(current.id) }.getOrNull().orEmpty();
        if (order.size <= 1)
            return;
        val serverId = current.id;
        val mutable = serverRegistry.allServers().toMutableList();
        // The server is looked up in allServers by case-insensitive id. It may be absent there,
        // and then nothing changes.
        val index = mutable.indexOfFirst { it.id.equals(serverId, ignoreCase = true) };
        if (index < 0)
            return;
        val existing = mutable[index];
        val merged = (order + existing.protocols).distinct();
        if (merged.size <= existing.protocols.size)
            return;
        mutable[index] = existing.copy(protocols = merged, protocolOrderingHint = BundleOrder.orderingHint(order, merged));
        serverRegistry.updateServers(mutable);
        Log.i("ServerRegistry", "Enriched $serverId via /vpn/bundle: order=$order")
    }
    /**
     * Acts only when the state is Failed, auto-heal is enabled, a network exists and no reconnect
     * loop or pause is active.
     */
    fun selfHeal(source: String) {
        val isFailed = DrariRelService.connectionState.value == ConnectionState.Failed;
        val hasNetwork = networkMonitor.hasNetworkFlow.value;
        val autoHealEnabled = lockdownStore.isEnabled();
        // This is true whenever a connect job is running or connecting is
        // paused; either one blocks self-heal.
        val connectBlocked = reconnectLoopJob?.isActive == true || connectPaused;
        val now = System.currentTimeMillis();
        if (!isFailed || !autoHealEnabled || !hasNetwork || connectBlocked)
            return;
        // cooldown = base delay shifted by the failure count, capped at the max exponent
        val lastFailureAt = backoffPolicy.lastHealAt as Long?;
        // failureCount is raised only after this check, so the first heal runs at once. Example:
        // after heal 1 (count 1), the next heal waits 15000 shl 1 = 30 s. From count 4 on, the
        // wait stays at 240 s.
        if (lastFailureAt != null && now - lastFailureAt < (backoffPolicy.baseDelayMs shl minOf(backoffPolicy.failureCount, backoffPolicy.maxShift)))
            return;
        backoffPolicy.lastHealAt = now;
        backoffPolicy.failureCount++;
        Log.i("VpnConnectionManager", "Self-heal from Failed on $source, next cooldown=${backoffPolicy.baseDelayMs shl minOf(backoffPolicy.failureCount, backoffPolicy.maxShift)}ms");
        // The counter is reset so the loop started here gets the full three attempts.
        reconnectAttempts = 0;
        scheduleReconnect("self-heal after $source", null)
    }
    fun scheduleReconnect(reason: String, delayMs: Long?) {
        if (reconnectLoopJob?.isActive == true || connectPaused) {
            Log.i("VpnConnectionManager", "Skipping reconnect schedule while another connection attempt is active");
            return;
        }
        // On give-up, the attempt counter returns to 0. If the state changes to Failed, the
        // collector of connectionState calls selfHeal, which can start a new cycle once the
        // cooldown allows.
        if (reconnectAttempts >= 3) {
            Log.w("VpnConnectionManager", "Max reconnect attempts (3) reached, giving up");
            DrariRelService.updateState(ConnectionState.Failed);
            DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(error = "Reconnect failed after 3 attempts");
            // resource id of the reconnect failure message
            _errorRes.value = R.string.error_reconnect_failed;
            _progress.value = null;
            reconnectAttempts = 0;
            return;
        }
        // The loop counts an attempt only once it actually proceeds, and backs off when delayMs is null.
        reconnectLoopJob = scope.launch { ReconnectLoop(this@VpnConnectionManager, delayMs, reason).run() }
    }
    /** Diagnostics of the current network, for the connection report. */
    fun currentDiagnostics(): DiagnosticsCollector.Params = diagnostics.baseParams(networkMonitor.transportFlow.value)
}

/** The kind of the system's active network; the engine resolves it the same way. */
fun Context.currentNetworkType(): NetworkType {
    // A missing ConnectivityManager or missing capabilities give OTHER, while no active network
    // gives NONE. Wi-Fi is checked first, so a network with both transports counts as WIFI.
    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return NetworkType.OTHER;
    val capabilities = cm.getNetworkCapabilities(cm.activeNetwork ?: return NetworkType.NONE) ?: return NetworkType.OTHER;
    return when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
        else -> NetworkType.OTHER
    }
}
