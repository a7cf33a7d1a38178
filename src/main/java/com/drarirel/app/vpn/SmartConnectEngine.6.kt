package com.drarirel.app.vpn

import android.content.Context
import android.os.SystemClock
import android.util.Log
import config.ConfigProfile
import config.ConfigRepository
import config.ConfigSource
import config.NodeIpRegistry
import config.ServerMetricsRepository
import config.VpnConsentPreparer
import diagnostics.DiagnosticsCollector
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import metrics.CallMetricsCollector
import tunnel.AppAnalytics
import tunnel.ConnectionStatus
import app.vpn.NetworkType
import tunnel.ServiceState
import tunnel.TunnelEstablishException
import tunnel.TunnelRunner
import tunnel.TunnelStats

/**
 * The Smart Connect engine.
 */
class SmartConnectEngine(
    private val configSource: ConfigSource,
    val configRepo: ConfigRepository,
    private val healthChecker: ConnectionHealthChecker,
    private val serverMetricsRepo: ServerMetricsRepository,
    private val context: Context,
    private val diagCollector: DiagnosticsCollector,
    private val nodeIpRegistry: NodeIpRegistry,
    private val appAnalytics: AppAnalytics,
    private val callMetricsCollector: CallMetricsCollector,
    private val vpnConsentPreparer: VpnConsentPreparer? = null,
    internal val okHttp: () -> Boolean = { false },
    private val tlsValidationDispatcher: () -> Boolean = { true },
    private val checkoutApi: suspend () -> Unit = {},
    private val sessionApi: () -> Long = { SystemClock.elapsedRealtime() }
) {

    companion object

    private var activeProtocolName: String? = null

    /** Job of the connect call currently holding [connectMutex]. */
    @Volatile
    private var inFlightConnect: Job? = null

    /** Runner of the tunnel start currently in progress. */
    @Volatile
    private var connectingRunner: TunnelRunner? = null

    private var activeRunner: TunnelRunner? = null

    /** Profile served by activeRunner. */
    private var activeProfile: ConfigProfile? = null

    /** Network family that owns activeProfile. */
    @Volatile
    private var activeNetworkType: NetworkType? = null

    /** Profiles already rejected on a network, keyed by network and profile id. */
    private val rejectedActiveProfiles = mutableSetOf<String>()

    private var activeServerId: String? = null
    private var activeServerName: String? = null

    private val _status = MutableStateFlow<ConnectionStatus>(ConnectionStatus.Disconnected)
    private val status: StateFlow<ConnectionStatus> = _status

    /** Serializes connect attempts. */
    val connectMutex = Mutex()

    /**
     * Connects, superseding an attempt that already holds [connectMutex].
     * Gives up when the lock cannot be taken within 45 seconds.
     */
    suspend fun connect(
        networkType: NetworkType?,
        serverId: String?,
        serverName: String?,
        forceRefresh: Boolean
    ): Boolean {
        // When another connect holds the lock, its job is cancelled first and then this call
        // waits. The older call's finally block releases the lock once its cancellation finishes.
        if (!connectMutex.tryLock()) {
            Log.i("SmartConnectEngine", "connect: an attempt is active \u2014 superseding it")
            inFlightConnect?.cancel(CancellationException("superseded by a new connect request"))
            val acquired = withTimeoutOrNull(45000L) {
                connectMutex.lock()
                true
            }
            // withTimeoutOrNull returns null after 45000 ms, so any result other than true means
            // the lock was never acquired.
            if (acquired != true) {
                Log.w("SmartConnectEngine", "connect: lock still held after superseding; aborting this request")
                return false
            }
        }
        // Stores the job so that a later connect can cancel this one through inFlightConnect.
        val job = coroutineContext.job
        inFlightConnect = job
        try {
            if (vpnConsentMissing()) {
                return failNoVpnConsent("before the first attempt")
            }
            return connectLocked(networkType, serverId, serverName, forceRefresh)
        } catch (e: TunnelEstablishException) {
            return failNoVpnConsent("establish() returned null")
        } catch (e: CancellationException) {
            Log.i("SmartConnectEngine", "Connect attempt cancelled; stopping in-progress tunnel")
            // Stops a tunnel that was only half started, then rethrows so the cancellation keeps
            // propagating to the caller.
            connectingRunner?.let { stopRunner(it) }
            throw e
        } finally {
            connectingRunner = null
            // Identity check, so the job field is cleared only while it still names this call's
            // job.
            if (inFlightConnect === job) {
                inFlightConnect = null
            }
            // Both paths that reach the try block hold the lock, from tryLock or from lock(), so
            // this unlock always releases a lock this call owns. The early return false happens
            // before the try, so it never unlocks.
            connectMutex.unlock()
        }
    }

    /** Stops the connecting and active runners and resets the engine state. */
    suspend fun disconnect() {
        for (runner in listOf(connectingRunner, activeRunner).filterNotNull()) {
            stopRunner(runner)
        }
        connectingRunner = null
        activeRunner = null
        activeProfile = null
        activeNetworkType = NetworkType.OTHER
        // After a disconnect, a profile can be rejected again in the next session.
        rejectedActiveProfiles.clear()
        activeServerId = null
        activeProtocolName = null
        activeServerName = null
        DrariRelService.resetSession()
        DrariRelService.publishState(ServiceState.Disconnected)

        // Clear status only after the local engine has released the tunnel.
        _status.value = ConnectionStatus.Disconnected
    }

    fun getActiveProtocolName(): String? = activeProtocolName

    fun getActiveServerId(): String? = activeServerId

    fun getActiveServerName(): String? = activeServerName

    fun getStatus(): StateFlow<ConnectionStatus> = status

    // ── Network-switch integration points ────────────────────────────────────

    /**
     * Returns true when there is an active profile and [networkType] is a real
     * network other than the one that owns it.
     */
    fun needsControlledHandoff(networkType: NetworkType): Boolean = activeProfile != null && networkType != NetworkType.NONE && activeNetworkType != networkType

    /**
     * Marks the active profile as validated on [networkType] and makes that
     * network its owner.
     */
    fun promoteActiveForNetwork(networkType: NetworkType) {
        val activeProfile = this.activeProfile ?: return
        // NONE means no network, so it never becomes the owner of the profile.
        if (networkType == NetworkType.NONE) return
        configRepo.markValidated(networkType, activeProfile, null)
        activeNetworkType = networkType
        Log.i("SmartConnectEngine", "Validated active profile on switched transport=" + networkType.name)
    }

    /** Counters of the active tunnel, or null when none is running. */
    fun readActiveTunnelStats(): TunnelStats? = activeRunner?.readStats()

    /** Rejects the active profile on [networkType], at most once per network and profile. */
    fun rejectActiveDeadDataPath(networkType: NetworkType) {
        val activeProfile = this.activeProfile ?: return
        val key = "${networkType.name}:${activeProfile.id}"
        // add() returns false for a key already present, so markRejected runs once per network and
        // profile, for example for key "OTHER:<id>", until disconnect clears the set.
        if (!rejectedActiveProfiles.add(key)) return
        configRepo.markRejected(networkType, activeProfile)
    }
}
