/*
 * Runs a VPN connect as a failover chain: connectLocked, under connectMutex, walks Aminyx-only
 * mode, a VK-only plan, the profile saved last for the network, the picked or ranked servers with
 * their protocols, the VK TURN tier and finally the embedded emergency candidates. Each fetched
 * profile is expanded into port, route or MTU variants and handed to tryProfile. tryProfile
 * applies the protocol lock, a cap of six attempts and a 38-second budget, then starts the
 * matching ProtocolRunner and checks the tunnel. One connect's counters and flags live in Ref
 * holders passed through every tier, so all tiers draw on the same attempt count and clock.
 * Results feed SmartConnectStore statistics, bans and the saved server, which selectAutoServers
 * later reads to rank servers, while status goes out through a StateFlow and DrariRelService.
 */
package com.drarirel.app.vpn

import android.content.Context
import android.net.VpnService
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import app.connect.BanSchedule
import app.connect.ConfigSource
import app.connect.EmergencyCandidate
import app.connect.ErrorKind
import app.connect.FeatureGate
import app.connect.Failure
import app.connect.ProbeResultStore
import app.connect.Ready
import app.connect.RemoteConfigStore
import app.connect.ServerEntry
import app.connect.ServerMetrics
import app.connect.ServerProfile
import app.connect.ServerRegistry
import app.connect.SmartConnectStore
import app.connect.TransportComparator
import app.connect.VpnConfigRepository
import app.connect.metrics
import app.connect.pickPreferred
import app.connect.rankByMetrics
import app.connect.recordAttempt
import app.connect.saveServer
import app.connect.successRate
import app.connect.score
import app.probe.ProbeOrchestrator
import app.probe.ProbeResult
import app.probe.ProbeStatus
import app.probe.ProbeTarget
import app.probe.ProbeTransports
import app.purchase.BillingManager
import app.util.NetworkBucket
import app.vpn.AttemptTrace
import app.vpn.ConnectFailed
import app.vpn.ConnectedState
import app.vpn.ConnectingState
import app.vpn.ConnectionHealth
import app.vpn.ConnectionState
import app.vpn.EmergencyOrderComparator
import app.vpn.EngineStatus
import app.vpn.Hysteria2Runner
import app.vpn.NetworkType
import app.vpn.OperatorNameReader
import app.vpn.ProtocolConfig
import app.vpn.ProtocolNames
import app.vpn.ProtocolRunner
import app.vpn.RouteCandidate
import app.vpn.RouteDecision
import app.vpn.RuntimeRegistry
import app.vpn.TunnelEstablishException
import app.vpn.TuicRunner
import app.vpn.TunnelStatsSnapshot
import app.vpn.VkTurnNotifier
import app.vpn.VlessRouteRewriter
import app.vpn.VpnPermissionException
import app.vpn.VpnProtocol
import app.vpn.currentNetworkType
import app.vpn.runGuarded
import com.drarirel.app.diagnostics.DiagClassifier
import com.drarirel.app.diagnostics.DiagLog
import com.drarirel.app.diagnostics.DiagnosticsCollector
import com.drarirel.app.diagnostics.parseFailure
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import serverlist.ServerListParser
import vkclient.VkTurnResolver
import vkturn.TurnRelayState
import vkturn.VkServer
import vkturn.VkTurnParams
import vpncore.ConnectPlan

/**
 * The Smart Connect engine: picks servers and protocols, tries their profile variants through the
 * protocol runners and fails over, down to VK TURN relays and the emergency routes.
 */
class SmartConnectEngine(
    private val serverRegistry: ServerRegistry,
    val configRepo: VpnConfigRepository,
    private val healthChecker: ConnectionHealthChecker,
    private val smartStore: SmartConnectStore,
    context: Context,
    bypassResolver: BillingManager,
    private val probeStore: ProbeResultStore,
    private val carrierProvider: OperatorNameReader,
    private val probeOrchestrator: ProbeOrchestrator,
    private val remoteConfigStore: RemoteConfigStore,
    private val currentBestServer: () -> ServerEntry?,
    private val currentBestProtocol: () -> String?,
    private val networkFingerprint: () -> String?,
    private val latestAvailableServers: () -> List<ServerEntry>,
) {
    /**
     * Only the application context is kept; it is what runner start and stop, VpnService.prepare,
     * the Android id lookup and the diagnostics helpers receive.
     */
    private val appContext = context.applicationContext

    /** The protocol runners by protocolName(); a protocol without one is not in this build. */
    private val runners: Map<String, ProtocolRunner> = AmneziaWgRunner().let { awg ->
        mapOf(
            "wireguard" to awg, "amneziawg" to awg, "vless" to VlessRunner(), "aminyx" to AminyxRunner(),
            "hysteria2" to Hysteria2Runner(), "tuic" to TuicRunner(),
        )
    }

    /**
     * Statistics and failure reports are launched here so they do not hold up the connect chain;
     * with a SupervisorJob one failing report does not cancel the others, and close() cancels the
     * whole scope.
     */
    private val reportingScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Set only while tryVkTurnTierFull is trying a VK TURN profile and cleared in its finally
     * block; buildDiag copies it into diagnostics of VkTurn profiles.
     */
    private var currentVk: VkTurnParams? = null

    /**
     * Trace of the latest attemptProfile call, reset to null at the start of connectLocked;
     * buildDiag reads its timings and errors, and tryProfile reads it to spot a denied VPN
     * permission.
     */
    @Volatile
    private var lastAttempt: AttemptTrace? = null

    /**
     * Set by fetchProfile on the paywall answer and reset by connectLocked; each server loop
     * checks it after a null profile so the chain stops instead of moving to the next server.
     */
    @Volatile
    private var paywallBlocked: Boolean = false
    /**
     * True during the Aminyx-only phase of connectLocked; reportFailureIfRemote then books no
     * penalty or ban for failed aminyx profiles.
     */
    @Volatile
    private var aminyxPreferredAttempt: Boolean = false

    // Failure reports for VK TURN profiles are held here while no VK TURN listener is registered.
    val pendingVkFailures = ConcurrentLinkedQueue<suspend () -> Unit>()

    /**
     * Built on first use so that an engine that never reports pays nothing for it.
     */
    private val diagCollector by lazy { DiagnosticsCollector(appContext, carrierProvider) }

    /**
     * Lazily opened in the app's files directory; only the reporting coroutines and the queued VK
     * failure reports write to it.
     */
    private val diagLog by lazy { DiagLog.forDir(appContext.filesDir) }

    /**
     * Written at the end of each selectAutoServers call with the top three candidates and whether
     * probing reordered them.
     */
    private var lastDecision: RouteDecision? = null

    /**
     * Runner key of the accepted tunnel, as returned by protocolName; set by acceptProfile and
     * cleared by disconnect.
     */
    private var activeProtocolName: String? = null

    /** Job of the connect call currently holding [connectMutex]. */
    @Volatile
    private var inFlightConnect: Job? = null

    /** Runner of the tunnel start currently in progress. */
    @Volatile
    private var connectingRunner: ProtocolRunner? = null

    /**
     * Runner of the accepted tunnel; disconnect stops it and readActiveTunnelStats reads its
     * counters.
     */
    private var activeRunner: ProtocolRunner? = null

    /** Profile served by activeRunner. */
    private var activeProfile: ServerProfile? = null

    /** Network family that owns activeProfile. */
    @Volatile
    private var activeNetworkType: NetworkType? = null

    /** Profiles already rejected on a network, keyed by network and profile id. */
    private val rejectedActiveProfiles = mutableSetOf<String>()

    /**
     * Both set by acceptProfile from the accepted config and cleared by disconnect.
     */
    private var activeServerId: String? = null
    private var activeServerName: String? = null

    /**
     * Starts Disconnected and moves through ConnectingState, ConnectedState or ConnectFailed as
     * the chain runs; only the read-only view below is handed out.
     */
    private val _status = MutableStateFlow<EngineStatus>(EngineStatus.Disconnected)
    private val status: StateFlow<EngineStatus> = _status

    /** Serializes connect attempts. */
    val connectMutex = Mutex()

    /**
     * Builds the diagnostics record of one attempt from lastAttempt and the health result; an
     * exception while building is logged and gives null, so a reporting problem does not turn into
     * a failed attempt. For a DeadHandshake result whose engine started and whose probe carries no
     * error kind, reason comes out as "handshake" and cause as "other".
     */
    private fun buildDiag(
        profile: ServerProfile,
        health: ConnectionHealth,
        networkType: NetworkType,
    ): DiagnosticsCollector.Params? = try {
        val trace = lastAttempt
        val probe = trace?.probe
        val unhealthy = health != ConnectionHealth.Healthy
        // An engine-start classification is only taken for unhealthy results whose runner failed
        // to start; it then outranks both the probe and the health symptom.
        val detail = if (unhealthy && trace != null && trace.engineStartFailed) {
            DiagClassifier.classifyEngineStart(trace.engineError)
        } else null
        // Бакет причины: явный (проба/движок) или по симптому.
        val reason = when {
            !unhealthy -> null
            detail != null -> detail.bucket
            probe?.errorKind != null -> probe.errorKind
            else -> when (health) {
                ConnectionHealth.Healthy -> null
                ConnectionHealth.DeadHandshake -> "handshake"
                ConnectionHealth.NoInternet,
                ConnectionHealth.HealthProbePlatform -> "http_probe"
                ConnectionHealth.NoTraffic,
                ConnectionHealth.DeadDataPath -> "traffic"
            } ?: "other"
        }
        // Same precedence as reason, except that a symptom without an explicit cause only
        // distinguishes traffic-type failures from everything else.
        val cause = when {
            !unhealthy -> null
            detail != null -> detail.cause
            probe?.cause != null -> probe.cause
            health == ConnectionHealth.NoTraffic ||
                health == ConnectionHealth.DeadDataPath -> "no_traffic"
            else -> "other"
        }
        // handshakeTimeMs is the runner start plus the health check, so a trace of 800 ms and 1200
        // ms reports 2000; the emergency flag comes from the extra that tryEmergencyRoutes adds to
        // its configs.
        diagCollector.baseParams(networkType).copy(
            reason = reason,
            cause = cause,
            probeEndpoint = probe?.endpoint,
            probeElapsedMs = probe?.elapsedMs,
            handshakeTimeMs = trace?.let { it.runnerStartMs + it.healthCheckMs },
            serverHost = profile.host,
            serverPort = profile.port,
            health = health.name,
            mtu = profile.mtu,
            runnerStartMs = trace?.runnerStartMs,
            healthCheckMs = trace?.healthCheckMs,
            httpStatus = probe?.statusCode,
            bytesIn = probe?.bytesIn,
            bytesOut = probe?.bytesOut,
            networkType = profile.network.name.lowercase(),
            emergency = profile.config.extras["emergency"] == "true",
            errorCode = if (unhealthy && trace != null && trace.engineStartFailed) trace.engineError else null,
            vk = if (profile.config.protocol == VpnProtocol.VkTurn) {
                // The VK parameters are copied with the relay's enabled state as it stands when
                // the record is built.
                currentVk?.copy(enabled = TurnRelayState.enabled)
            } else null,
        )
    } catch (e: Exception) {
        Log.w("SmartConnectEngine", "diag build failed: ${e.message}")
        null
    }

    /**
     * AMINYX_MODE: подключение только через Aminyx. Перебирает aminyx-ноды каталога
     * и варианты их профилей; возвращает true, если какой-то профиль удержался живым.
     */
    suspend fun connectAminyxOnly(
        networkType: NetworkType,
        tryProfile: suspend (ServerProfile, Boolean) -> Boolean,
        tryServersSafely: Boolean = false,
        preferredServerId: String? = null,
    ): Boolean {
        // A node counts as aminyx only by its "aminyx" tag, not by its protocol list.
        fun List<ServerEntry>.withAminyx(): List<ServerEntry> =
            filter { "aminyx" in it.tags }

        // Takes the non-banned ranking of selectAutoServers, which also bumps its explore counter
        // and may run probes. selectAutoServers falls back to every server only when all are
        // banned, so this list is empty only when every aminyx node is banned while some other
        // node is not; then all aminyx nodes are used.
        suspend fun aminyxServers(): List<ServerEntry> {
            val withAminyx = availableServers().withAminyx()
            if (withAminyx.isEmpty()) return withAminyx
            val allowed = selectAutoServers(networkType).withAminyx()
            if (allowed.isEmpty()) {
                Log.w(
                    "SmartConnectEngine",
                    "AMINYX_MODE: every aminyx node is banned (${withAminyx.size} of them); " +
                        "using them all rather than hiding the beta for the length of a ban"
                )
                return withAminyx
            }
            return allowed
        }

        // Without an Aminyx runner every attempt would end as DeadHandshake, so the mode gives up
        // at once.
        if (runners["aminyx"] == null) {
            Log.w("SmartConnectEngine", "AMINYX_MODE: no Aminyx runner in this build")
            return false
        }
        // A server picked by the user: every variant of each server pickPreferred returns is
        // tried, limited only by tryProfile's attempt cap and budget.
        preferredServerId?.let { requestedId ->
            val picked = pickPreferred(requestedId, availableServers().withAminyx())
            Log.i("SmartConnectEngine", "AMINYX_PICKED servers=${picked.map { it.id }}")
            ConnectTrace.begin()
            for (server in picked) {
                val baseProfile = fetchProfile(server, "aminyx")
                if (baseProfile == null) {
                    if (paywallBlocked) return false
                    continue
                }
                for (profile in profileVariants(baseProfile, networkType)) {
                    if (tryProfile(profile, false)) {
                        return true
                    }
                }
            }
            return false
        }
        // The quick path tries exactly one profile: the first variant of the first ranked server
        // whose config fetch succeeds, and returns that attempt's result.
        if (tryServersSafely) {
            val entries = availableServers()
            val metrics = aminyxMetricsOf(networkType)
            // Число сбоев ноды за последние 30 минут.
            val recentFailureCount = { serverId: String ->
                smartStore.countRecent(30 * 60 * 1000L, "fail_${serverId}_aminyx")
            }
            // Failure timestamps under these keys are written both by fetchProfile and by
            // reportFailureIfRemote.
            val aminyxCandidates = entries.withAminyx()
            // Only when every aminyx node has a failure in the window is the subset empty, so the
            // loop below tries nothing and false is returned.
            val subset =
                if (
                    aminyxCandidates.isNotEmpty() &&
                    aminyxCandidates.all { recentFailureCount(it.id) > 0 }
                ) {
                    emptyList()
                } else {
                    // Only the three best nodes by metrics are considered here.
                    rankByMetrics(
                        aminyxCandidates,
                        metrics,
                    ).take(3)
                }
            Log.i(
                "SmartConnectEngine",
                "AMINYX_DEFAULT servers=${subset.map { it.id }}",
            )
            for (server in subset) {
                val baseProfile = fetchProfile(server, "aminyx")
                if (baseProfile == null) {
                    if (paywallBlocked) return false
                    continue
                }
                val profile = profileVariants(baseProfile, networkType).firstOrNull() ?: continue
                return tryProfile(profile, false)
            }
            return false
        }
        // Default path: non-banned aminyx nodes, with one catalog refresh when the cached catalog
        // has none.
        var servers = aminyxServers()
        if (servers.isEmpty()) {
            // В кэшированном каталоге нет aminyx-нод — обновляем каталог и ищем снова.
            Log.i(
                "SmartConnectEngine",
                "AMINYX_MODE: no aminyx node in the cached catalog; refreshing it",
            )
            // A failed refresh is only logged; the second lookup then sees the same cached catalog
            // and the mode ends below with false.
            runCatching { configRepo.fetchServers() }
                .onSuccess { serverRegistry.replaceAll(it) }
                .onFailure { Log.w("SmartConnectEngine", "AMINYX_MODE: catalog refresh failed: ${it.message}") }
            servers = aminyxServers()
        }
        // Ranked with latency left out, since aminyxMetricsOf passes no probe latency.
        servers = rankByMetrics(
            servers,
            aminyxMetricsOf(networkType),
        )
        Log.i("SmartConnectEngine", "AMINYX_MODE servers=${servers.map { it.id }}")
        if (servers.isEmpty()) {
            Log.w("SmartConnectEngine", "AMINYX_MODE: no server in the catalog offers aminyx, even after a refresh")
            return false
        }
        ConnectTrace.begin()
        // The first server keeps the status text set by connectLocked; each later one shows its
        // own name.
        var firstServerAttempt = true
        for (server in servers) {
            if (!firstServerAttempt) {
                _status.value = ConnectingState(server.name)
            }
            firstServerAttempt = false
            val baseProfile = fetchProfile(server, "aminyx")
            if (baseProfile == null) {
                if (paywallBlocked) return false
                continue
            }
            for (profile in profileVariants(baseProfile, networkType)) {
                if (tryProfile(profile, false)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Last resort once the normal routes are exhausted: tries the embedded
     * emergency candidates and, if none of them connects, publishes the failure.
     */
    suspend fun emergencyThenFail(
        attempts: Ref.IntRef,
        networkType: NetworkType,
        networkVlessFailed: Ref.BooleanRef,
        emergencyActive: Ref.BooleanRef,
        lockedProtocol: String,
        startedAt: Ref.LongRef,
        budgetArmed: Ref.BooleanRef,
        triedProfiles: MutableSet<String>,
        ignoreRejections: Boolean,
        reason: String,
        statusMessage: String,
        errorText: String,
        errorDetail: String,
    ): Boolean {
        // Leave room for the emergency attempts under the overall attempt cap.
        attempts.element = minOf(attempts.element, 3)
        // Without an active entitlement the candidate list is empty, so tryEmergencyRoutes returns
        // false at once and the failure is published.
        val entitlementCache = configRepo.entitlementCache
        val candidates = if (!entitlementCache.hasAccess()) {
            Log.i(
                "VpnConfigRepository",
                "Embedded emergency suppressed: no active entitlement (status=" + entitlementCache.status() + ")"
            )
            emptyList<EmergencyCandidate>()
        } else {
            configRepo.emergencyConfigProvider.candidatesFor(networkType)
        }
        // Reordered only on cellular after a network-sourced VLESS profile failed; otherwise the
        // provider's order stands.
        val ordered = orderEmergencyCandidates(candidates, networkType, networkVlessFailed.element)
        // Because attempts was clamped to at most 3 above and the emergency loop stops at 6, the
        // candidates get at least three attempts: a chain that used all 6 resumes here at 3.
        if (tryEmergencyRoutes(
                emergencyActive, attempts, networkType, lockedProtocol, startedAt, budgetArmed,
                triedProfiles, ignoreRejections, networkVlessFailed, ordered, reason
            )
        ) {
            return true
        }
        // Reached only when no emergency route connected; the service state, debug info and engine
        // status all get the caller's failure texts.
        DrariRelService.updateState(ConnectionState.Failed)
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
            connected = false,
            error = errorText,
            lastErrorDetail = errorDetail,
        )
        _status.value = ConnectFailed(statusMessage, false)
        return false
    }

    /**
     * Tries each emergency candidate's resolved config with its variants. Setting emergencyActive
     * first lifts the 38-second budget in tryProfile, leaving only the cap of six attempts; an
     * empty list returns before the flag is set and before the log line.
     */
    suspend fun tryEmergencyRoutes(
        emergencyActive: Ref.BooleanRef,
        attempts: Ref.IntRef,
        networkType: NetworkType,
        lockedProtocol: String,
        startedAt: Ref.LongRef,
        budgetArmed: Ref.BooleanRef,
        triedProfiles: MutableSet<String>,
        ignoreRejections: Boolean,
        networkVlessFailed: Ref.BooleanRef,
        candidates: List<EmergencyCandidate>,
        reason: String,
    ): Boolean {
        if (candidates.isEmpty()) return false
        Log.w("SmartConnectEngine", "EMERGENCY_FALLBACK_USED reason=$reason candidates=${candidates.size}")
        emergencyActive.element = true
        for (candidate in candidates) {
            // Checked per candidate as well as per variant, since the count is shared with every
            // earlier tier.
            if (attempts.element >= 6) return false
            // A candidate whose resolution, config text or protocol is missing is skipped rather
            // than failing the tier.
            val resolved = configRepo.resolveEmergency(candidate) ?: continue
            val configText = resolved.configText ?: continue
            val protocol = resolved.protocol ?: continue
            val server = candidate.server
            // The added "emergency" extra is what buildDiag reports as an emergency attempt.
            val config = ProtocolConfig(
                resolved.serverId ?: server.id,
                resolved.serverName ?: server.name,
                configText,
                protocolNameToVpnProtocol(protocol),
                resolved.hints.asMap() + ("emergency" to "true"),
            )
            for (variant in profileVariants(configRepo.buildProfile(config, resolved.source), networkType)) {
                if (tryProfile(
                        lockedProtocol, startedAt, attempts, emergencyActive, budgetArmed, triedProfiles,
                        ignoreRejections, networkType, networkVlessFailed, variant
                    )
                ) {
                    return true
                }
                if (attempts.element >= 6) break
            }
        }
        return false
    }

    /**
     * Single gate for every attempt of a connect. In order it applies the protocol lock, the
     * attempt cap and time budget, the once-per-name rule and stored rejections, then starts the
     * runner through attemptProfile and records the result. A healthy profile is accepted and true
     * returned; otherwise failure bookkeeping runs and the runner is stopped.
     */
    suspend fun tryProfile(
        lockedProtocol: String,
        startedAt: Ref.LongRef,
        attempts: Ref.IntRef,
        emergencyActive: Ref.BooleanRef,
        budgetArmed: Ref.BooleanRef,
        triedProfiles: MutableSet<String>,
        ignoreRejections: Boolean,
        networkType: NetworkType,
        networkVlessFailed: Ref.BooleanRef,
        profile: ServerProfile,
        validated: Boolean = false,
    ): Boolean {
        if (!protocolAllowed(lockedProtocol, profile.config.protocol.name)) {
            Log.i(
                "SmartConnectEngine",
                "PROTOCOL_LOCK: skip ${profile.config.protocol} ${profile.name} (locked to $lockedProtocol)"
            )
            return false
        }
        // The budget only applies once armed or after an attempt: with count 0 and budgetArmed
        // false the saved-profile step passes however long the fetch took, while count 2 at 40000
        // ms outside emergency is refused.
        val elapsed = SystemClock.elapsedRealtime() - startedAt.element
        val count = attempts.element
        val emergency = emergencyActive.element
        val armed = budgetArmed.element
        // Hard cap of 6 attempts; normal routes also share a 38 s time budget.
        if (count >= 6 || !emergency && (armed || count != 0) && elapsed >= 38000L) {
            if (!emergency && count < 6) {
                Log.i("SmartConnectEngine", "Normal-route budget spent (${elapsed}ms); falling through to emergency")
            }
            return false
        }
        // Names are recorded before the rejection check, so a profile skipped as rejected also
        // counts as tried and is not offered again by a later tier.
        if (!triedProfiles.add(profile.name)) return false
        // "LTE_BAD" is the health marker stored for this profile on this network; a user-picked
        // server bypasses it through ignoreRejections.
        if (!ignoreRejections) {
            val key = SmartConnectStore.healthKey(profile.name, networkType)
            if (smartStore.prefs.getString(key, null) == "LTE_BAD") {
                Log.i("SmartConnectEngine", "Skipping rejected ${networkType.name} profile=${profile.name}")
                return false
            }
        }
        // Every attempt after the first of a connect shows the rotation notice, bumps the rotation
        // counter and waits 600 ms before starting.
        if (attempts.element > 0) {
            showRouteRotation(networkType, profile)
            delay(600L)
        }
        // Counted before starting, so a failed start also uses up one of the six attempts.
        attempts.element++
        val health = runGuarded { attemptProfile(profile) }
        // The attempt is recorded for every outcome, healthy or not, before the result is acted
        // on.
        val diag = buildDiag(profile, health, networkType)
        recordAttempt(profile, health, diag)
        // startedAt is the start of the whole connect, so the latency saved for the server
        // includes earlier failed attempts.
        if (health == ConnectionHealth.Healthy) {
            acceptProfile(profile, networkType, startedAt.element, diag)
            return true
        }
        val last = lastAttempt
        // A denied permission ends the whole chain: the runner is stopped and the exception thrown
        // before reportFailureIfRemote, so the server gets no penalty or ban for it.
        if (last != null && last.engineStartFailed && parseFailure(last.engineError).code == "vpn_denied") {
            stopRunnerForProfile(profile)
            throw VpnPermissionException("no VPN permission")
        }
        // Only a dead data path marks the profile in the repository for this network.
        if (health == ConnectionHealth.DeadDataPath) {
            configRepo.markDeadDataPath(networkType, profile)
        }
        // Remembered for the whole connect; orderEmergencyCandidates uses it to reorder cellular
        // emergency routes.
        if (profile.source == ConfigSource.Network && profile.config.protocol == VpnProtocol.VLESS) {
            networkVlessFailed.element = true
        }
        if (validated) {
            Log.w("SmartConnectEngine", "Validated ${networkType.name} cache rejected: ${health.describe()}")
        }
        // Failure reporting and the runner stop run only for unhealthy results; attemptProfile
        // leaves the runner running either way.
        reportFailureIfRemote(profile, health, networkType, diag)
        stopRunnerForProfile(profile)
        return false
    }

    /**
     * Tries the VK TURN servers one by one, taken from the cached server list
     * when [cacheOnly] is set, else freshly fetched. Returns true as soon as
     * one of them connects.
     */
    private suspend fun tryVkTurnTierFull(
        protocolLocked: Boolean,
        plan: ConnectPlan,
        attempts: Ref.IntRef,
        lockedProtocol: String,
        startedAt: Ref.LongRef,
        emergencyActive: Ref.BooleanRef,
        budgetArmed: Ref.BooleanRef,
        triedProfiles: MutableSet<String>,
        ignoreRejections: Boolean,
        networkType: NetworkType,
        networkVlessFailed: Ref.BooleanRef,
        cacheOnly: Boolean,
    ): Boolean {
        // A protocol lock blocks this tier unless the plan is VK-only, and nothing is tried
        // without a VK TURN runner.
        if ((protocolLocked && plan != ConnectPlan.VK_ONLY) || runners["vkturn"] == null) return false
        // The cached list comes from the "servers_json" preference, with a blank value treated
        // like a missing one.
        var servers: List<VkServer> = if (cacheOnly) {
            val json = configRepo.vkTurnStore.prefs.getString("servers_json", null)
            ServerListParser.parseVkServers(if (json == null || json.isBlank()) null else json)
        } else {
            // A failed fetch becomes an empty list, so this tier returns false instead of
            // throwing.
            runCatching { configRepo.fetchVkServers() }.getOrDefault(emptyList())
        }
        // The default plan spreads attempts over VK servers in random order; the VK-only plan
        // keeps the stored order.
        if (plan != ConnectPlan.VK_ONLY) {
            servers = servers.shuffled()
        }
        if (servers.isEmpty()) return false
        Log.i(TAG, "PHASE_VK cacheOnly=$cacheOnly try=${servers.map { it.id }}")
        // The Android id goes to the resolver as the device id, with "unknown" when it cannot be
        // read or is blank.
        val deviceId = runCatching { Settings.Secure.getString(appContext.contentResolver, "android_id") }
            .getOrNull()
            ?.takeIf { !it.isBlank() }
            ?: "unknown"
        // One-based position of the server, reported through currentVk with the list size.
        var index = 0
        for (server in servers) {
            index++
            // The attempt budget is shared with the rest of the connect chain.
            if (attempts.element >= 6) return false
            val vkConfig = runCatching {
                // A server whose VK TURN config cannot be resolved is skipped.
                VkTurnResolver.resolve(10811, server.peer, server.vkLink, server.password, deviceId)
            }.getOrNull() ?: continue
            val configJson = JSONObject()
                .put("peer", vkConfig.peer)
                .put("vk_links", JSONArray(vkConfig.vkLinks))
                .put("password", vkConfig.password)
                .put("device_id", vkConfig.deviceId)
                .put("local_socks_port", vkConfig.localSocksPort)
                .toString()
            // The resolved fields are serialized as JSON config text; the "vkturn" extra tags the
            // config, and buildDiag attaches VK parameters to any VkTurn profile.
            val config = ProtocolConfig(
                server.id,
                server.name,
                configJson,
                VpnProtocol.VkTurn,
                mapOf("vkturn" to "true"),
            )
            val profile = configRepo.buildProfile(config, ConfigSource.Network)
            // Visible to buildDiag only during this one tryProfile call; the finally block clears
            // it even when the attempt throws.
            currentVk = VkTurnParams(index, servers.size, cacheOnly, cacheOnly, false)
            try {
                if (tryProfile(
                        lockedProtocol, startedAt, attempts, emergencyActive, budgetArmed, triedProfiles,
                        ignoreRejections, networkType, networkVlessFailed, profile,
                    )
                ) {
                    return true
                }
            } finally {
                currentVk = null
            }
        }
        return false
    }

    /** Reports that the only protocol enabled for the account failed; always returns false. */
    private fun failLocked(protocolName: String): Boolean {
        Log.w(TAG, "PROTOCOL_LOCK: $protocolName did not connect; staying disconnected")
        DrariRelService.updateState(ConnectionState.Failed)
        _status.value = ConnectFailed(
            "Для вашего аккаунта включён только $protocolName, и он сейчас не подключился. Попробуйте ещё раз или напишите в поддержку",
            false,
        )
        return false
    }

    /** Reports a denied VPN permission; always returns false. */
    private fun failNoVpnConsent(where: String): Boolean {
        Log.w(TAG, "NO_VPN_CONSENT ($where): chain aborted, nothing booked against servers, emergency skipped")
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
            connected = false,
            error = "VPN permission denied",
            state = "not started",
        )
        DrariRelService.updateState(ConnectionState.Failed)
        _status.value = ConnectFailed("Нужно разрешение на VPN", true)
        return false
    }

    /** Reports an inactive subscription; always returns false. */
    private fun failPaywall(tier: NetworkType): Boolean {
        Log.i(TAG, "PAYWALL_BLOCK: chain aborted, emergency fallback skipped")
        DrariRelService.updateState(ConnectionState.Failed)
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
            connected = false,
            error = "Paywall (HTTP 402) on ${tier.name}",
            state = "paywall blocked",
        )
        _status.value = ConnectFailed("Подписка неактивна", false)
        return false
    }

    /**
     * Fetches one server's config for a protocol and turns it into a profile, or null. A Failure
     * with Auth kind and message "paywall_blocked" sets paywallBlocked and returns null; any other
     * non-Ready status returns null with no failure recorded. A Ready without config text also
     * gives null; thrown errors are recorded below.
     */
    suspend fun fetchProfile(server: ServerEntry, protocol: String): ServerProfile? {
        val startedAt = SystemClock.elapsedRealtime()
        try {
            val status = configRepo.fetchConfig(protocol, server.id)
            if (status is Failure && status.reason == ErrorKind.Auth && status.message == "paywall_blocked") {
                paywallBlocked = true
                Log.i(TAG, "PAYWALL_BLOCK (HTTP 402) from ${server.id}: aborting failover chain")
                return null
            }
            val ready = status as? Ready ?: return null
            Log.i(TAG, "TIMING fetchProfile api=${SystemClock.elapsedRealtime() - startedAt}ms server=${server.id} protocol=$protocol")
            val configText = ready.configText ?: return null
            val config = ProtocolConfig(
                ready.serverId ?: server.id,
                ready.serverName ?: server.name,
                configText,
                protocolNameToVpnProtocol(ready.protocol ?: protocol),
                ready.hints.asMap(),
            )
            return configRepo.buildProfile(config, ready.source)
        } catch (e: Exception) {
            // Cancellation of a superseded or cancelled connect must propagate instead of being
            // booked as a fetch failure of this server.
            if (e is CancellationException) throw e
            Log.w(TAG, "Config fetch error for ${server.id}/$protocol: ${e.message}")
            // 1_800_000 ms is 30 minutes, the same window connectAminyxOnly uses to count failures
            // under this key.
            smartStore.recordTimestamp(1_800_000L, "fail_${server.id}_$protocol")
            recordConfigFetchFailure(server.id, protocol, e, SystemClock.elapsedRealtime() - startedAt)
            return null
        }
    }

    // Keeps the first and last four characters of the first UUID in the text.
    private fun maskedUuid(text: String): String {
        val match = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").find(text)
            ?: return "-"
        val uuid = match.value
        return uuid.substring(0, 4) + "\u2026" + uuid.substring(uuid.length - 4)
    }

    /**
     * Only the cellular case after a network VLESS failure is reordered; any other call returns
     * the list as given.
     */
    private fun orderEmergencyCandidates(
        candidates: List<EmergencyCandidate>,
        network: NetworkType,
        vlessFailed: Boolean,
    ): List<EmergencyCandidate> {
        var ordered = candidates
        if (network == NetworkType.CELLULAR && vlessFailed) {
            Log.w(TAG, "EMERGENCY_ORDER cellular VLESS failed; order=XHTTP > AmneziaWG > embedded Reality")
            ordered = ordered.sortedWith(EmergencyOrderComparator())
        }
        return ordered
    }

    /**
     * Deduplicates by name, moves the profile id saved for this network to the front and keeps at
     * most five. With variants A, B, C and B saved, the order is B, A, C; a saved id not among
     * them leaves the order unchanged.
     */
    private fun orderedVariants(variants: List<ServerProfile>, network: NetworkType): List<ServerProfile> {
        val unique = variants.distinctBy { it.name }
        val stored = smartStore.loadServer(network)?.profileId
        val ordered = unique.map { it.name }
            .let { keys -> if (stored != null && keys.contains(stored)) listOf(stored) + keys.filter { it != stored } else keys }
            .mapNotNull { key -> unique.firstOrNull { it.name == key } }
        return ordered.take(5)
    }

    /**
     * On cellular the transports are ordered by TransportComparator before the first one the
     * prober supports is taken; a server with none gives null and is left out of probing. The
     * ServerEntry built here carries only the chosen transport.
     */
    private fun probeTargetFor(server: ServerEntry, network: NetworkType): ProbeTarget? {
        val options = server.transports
        val transport = (if (network == NetworkType.CELLULAR) options.sortedWith(TransportComparator(3)) else options)
            .firstOrNull { ProbeTransports.supported.contains(it) } ?: return null
        val entry = ServerEntry(server.id, server.name, server.location, transport, server.premium, "", null, null, options)
        return ProbeTarget(entry, transport)
    }

    /**
     * Expands one profile into variants, the original first, each changing one setting. VLESS uses
     * "route_options" entries, rewritten by VlessRouteRewriter, and falls back to "port_options"
     * when those give nothing; other protocols get one variant per other port in "port_options"
     * and one per other MTU in "mtu_options". With "443, 8443, x" on a profile at port 443, only
     * an 8443 variant is added.
     */
    private fun profileVariants(profile: ServerProfile, network: NetworkType): List<ServerProfile> {
        val list = mutableListOf(profile)
        val config = profile.config
        val ports = config.extras["port_options"]?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()
        if (config.protocol == VpnProtocol.VLESS) {
            var templates: List<String> = emptyList()
            val routeOptions = config.extras["route_options"]
            if (routeOptions != null && !routeOptions.isBlank()) {
                // Malformed route options are ignored, which leaves the port fallback below in
                // charge.
                val array = try {
                    JSONArray(routeOptions)
                } catch (e: Exception) {
                    null
                }
                if (array != null) {
                    val rewritten = ArrayList<String>()
                    for (i in 0 until array.length()) {
                        val option = array.optJSONObject(i) ?: continue
                        val port = option.optInt("port", 0)
                        // Entries without a positive port, or with the profile's own port, are
                        // skipped.
                        if (port > 0 && (profile.port == null || port != profile.port)) {
                            val sni = option.optString("sni").takeUnless { it.isBlank() }
                            val serviceName = option.optString("service_name").takeUnless { it.isBlank() }
                            val path = option.optString("path").takeUnless { it.isBlank() }
                            val text = VlessRouteRewriter.withRoute(port, config.configText, sni, serviceName, path)
                            // A rewrite that leaves the text unchanged adds no variant.
                            if (text != config.configText) {
                                rewritten.add(text)
                            }
                        }
                    }
                    templates = rewritten.distinct()
                }
            }
            // The port list only serves VLESS when no route option produced a rewritten text.
            if (templates.isEmpty()) {
                templates = ports.distinct()
                    .filter { profile.port == null || it != profile.port }
                    .map { VlessRouteRewriter.withRoute(it, config.configText, null, null, null) }
                    .filter { it != config.configText }
            }
            for (text in templates) {
                list.add(configRepo.buildProfile(config.copy(configText = text), profile.source))
            }
            return orderedVariants(list, network)
        }
        // Non-VLESS ports are written into the Endpoint line of the config text.
        for (port in ports.filter { profile.port == null || it != profile.port }) {
            list.add(configRepo.buildProfile(config.copy(configText = rewriteEndpointPort(config.configText, port)), profile.source))
        }
        // MTU variants start again from the original config text, so none combines an MTU change
        // with a port change.
        val mtus = config.extras["mtu_options"]?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()
        for (mtu in mtus.filter { profile.mtu == null || it != profile.mtu }) {
            list.add(configRepo.buildProfile(config.copy(configText = rewriteMtu(config.configText, mtu)), profile.source))
        }
        return orderedVariants(list, network)
    }

    /**
     * Aminyx passes only when the remote switch is on and the account is locked to Aminyx; every
     * protocol must also pass FeatureGate for the account's lock.
     */
    private fun protocolAllowed(protocol: String): Boolean {
        val aminyxAllowed = aminyxEnabled() && aminyxExplicit()
        return (ProtocolNames.normalize(protocol) != "aminyx" || aminyxAllowed) &&
            FeatureGate.isProtocolAllowed(protocolLock(), protocol)
    }

    /**
     * These names are the keys of runners, of failure timestamps and of the stored active
     * protocol.
     */
    fun protocolName(protocol: VpnProtocol): String = when (protocol) {
        VpnProtocol.VLESS -> "vless"
        VpnProtocol.Aminyx -> "aminyx"
        VpnProtocol.WireGuard -> "wireguard"
        VpnProtocol.AmneziaWG -> "amneziawg"
        VpnProtocol.Hysteria2 -> "hysteria2"
        VpnProtocol.VkTurn -> "vkturn"
        VpnProtocol.TUIC -> "tuic"
    }

    /**
     * Names are normalized first, and any unrecognized name maps to WireGuard.
     */
    private fun protocolNameToVpnProtocol(name: String): VpnProtocol =
        when (ProtocolNames.normalize(name)) {
            "aminyx" -> VpnProtocol.Aminyx
            "vkturn" -> VpnProtocol.VkTurn
            "amneziawg" -> VpnProtocol.AmneziaWG
            "hysteria2" -> VpnProtocol.Hysteria2
            "tuic" -> VpnProtocol.TUIC
            "vless" -> VpnProtocol.VLESS
            else -> VpnProtocol.WireGuard
        }

    /**
     * Stored asynchronously in a bucket keyed by operator and the diagnostics' network; when
     * buildDiag returned null, the network part is null.
     */
    private fun recordAttempt(profile: ServerProfile, result: ConnectionHealth, detail: DiagnosticsCollector.Params?) {
        reportingScope.launch {
            smartStore.recordAttempt(NetworkBucket.keyFor(carrierProvider.readOperatorName(), detail?.network), profile.config, result, detail)
        }
    }

    /**
     * Written asynchronously so the connect chain does not wait for the diagnostics log.
     */
    private fun recordConfigFetchFailure(serverId: String, protocol: String, error: Exception, elapsedMs: Long) {
        reportingScope.launch {
            diagLog.recordConfigFetchFailure(serverId, protocol, error, elapsedMs)
        }
    }

    /**
     * Failure bookkeeping for profiles that came from the network: a 30-minute failure timestamp,
     * a diagnostics report, then a score penalty and possibly a ban for the server in this carrier
     * and network bucket. Aminyx failures during the Aminyx-only phase stop after the report.
     */
    private fun reportFailureIfRemote(profile: ServerProfile, result: ConnectionHealth, network: NetworkType, detail: DiagnosticsCollector.Params? = null) {
        if (profile.source != ConfigSource.Network) return
        smartStore.recordTimestamp(1_800_000L, "fail_${profile.config.serverId}_${protocolName(profile.config.protocol)}")
        val report: suspend () -> Unit = {
            diagLog.recordFailure(profile, result, detail)
        }
        // VK TURN failures wait in pendingVkFailures while no VK TURN listener context is set; the
        // queue holds at most ten, and reports beyond that are dropped.
        if (profile.config.protocol == VpnProtocol.VkTurn && VkTurnNotifier.listeningContext == null) {
            if (pendingVkFailures.size < 10) {
                pendingVkFailures.add(report)
            }
        } else {
            reportingScope.launch {
                report()
            }
        }
        if (aminyxPreferredAttempt && protocolName(profile.config.protocol) == "aminyx") return

        val carrier = carrierProvider.readOperatorName()
        val bucket = NetworkBucket.keyFor(carrier, network)
        val serverId = profile.config.serverId
        // Penalty per result kind, by declaration order of ConnectionHealth.
        val penalty = when (result.ordinal) {
            // Reordering ConnectionHealth swaps these penalties, and a seventh or later entry reaches
            // the else branch and throws.
            0 -> 100
            1 -> 0
            2, 3 -> 10
            4, 5 -> 20
            else -> throw NoWhenBranchMatchedException()
        }
        // Recorded as a failure with no latency, in the same bucket that selectAutoServers reads.
        smartStore.recordResult(bucket, serverId, false, null, penalty, profile.transport, carrier)
        // The stats are reloaded after the write, so the ban check below sees this failure.
        val current = smartStore.loadStats(bucket, serverId, null, 0)
        val stealthScore = current.score.toDouble()
        val statsPrefix = SmartConnectStore.statsPrefix(bucket, serverId)
        // Fast ban: check consecutive_failures, successRate, and stealthScore thresholds
        val consecutiveFailures = smartStore.prefs.getInt(statsPrefix + "consecutive_failures", 0)
        val successRate = current.successRate
        // Any one threshold bans: three consecutive failures, a success rate of 45 %, or a score
        // of 19.9 each does.
        val shouldBan = consecutiveFailures >= 3 ||
            (successRate != null && successRate < 50.0) ||
            stealthScore < 20.0
        if (shouldBan) {
            val now = System.currentTimeMillis()
            val banCountKey = statsPrefix + "ban_count"
            val banCount = smartStore.prefs.getInt(banCountKey, 0)
            val previousBannedAt = smartStore.prefs.getLong(statsPrefix + "last_ban_ms", 0L)
            // Bans escalate only while they follow each other within 24 hours: a ban 5 hours after
            // the previous one moves up one step, one after 30 hours starts again at the first
            // step.
            val nextBanCount = if (previousBannedAt > 0L && now - previousBannedAt < 86_400_000L) banCount + 1 else 1
            // The step indexes BanSchedule.minutes and is clamped to its last entry, so repeated
            // bans keep the longest duration.
            val banDurationMs = BanSchedule.minutes[(nextBanCount - 1).coerceIn(0, BanSchedule.minutes.size - 1)] * 60_000L
            smartStore.prefs.edit()
                .putLong(statsPrefix + "banned_until_ms", now + banDurationMs)
                .putInt(banCountKey, nextBanCount)
                .putLong(statsPrefix + "last_ban_ms", now)
                .apply()
            Log.w(TAG, "SMART_BAN bucket=$bucket server=$serverId for=${banDurationMs / 60_000}min")
        }
    }

    /**
     * Recorded asynchronously as a success with the connect latency, in the bucket of the carrier
     * and the diagnostics' network.
     */
    private fun reportSuccess(profile: ServerProfile, latencyMs: Int, detail: DiagnosticsCollector.Params? = null) {
        reportingScope.launch {
            val carrier = carrierProvider.readOperatorName()
            val bucket = NetworkBucket.keyFor(carrier, detail?.network)
            // The connect time is recorded as such; a success scores as Healthy (100) in the failure table.
            smartStore.recordResult(bucket, profile.config.serverId, true, latencyMs, 100, profile.transport, carrier)
        }
    }

    /**
     * Rewrites every Endpoint line to the new port and leaves other lines alone. "Endpoint =
     * host:51820" with port 443 becomes "Endpoint = host:443", and "[::1]:51820" keeps its
     * brackets as "[::1]:443". An endpoint without a colon gets the port appended, and lines are
     * rejoined with "\n".
     */
    private fun rewriteEndpointPort(config: String, port: Int): String {
        return config.lineSequence().joinToString("\n") { line ->
            if (line.substringBefore('=').trim().equals("Endpoint", ignoreCase = true)) {
                val endpoint = line.substringAfter('=', "").trim()
                "Endpoint = " + endpoint.substringBeforeLast(':', endpoint) + ":" + port
            } else {
                line
            }
        }
    }

    /**
     * Replaces the first MTU line, or inserts one right after the [Interface] header; a text with
     * neither comes back unchanged apart from line endings.
     */
    private fun rewriteMtu(config: String, mtu: Int): String {
        val lines = config.lines().toMutableList()
        val mtuIndex = lines.indexOfFirst { it.substringBefore('=').trim().equals("MTU", ignoreCase = true) }
        if (mtuIndex < 0) {
            // No MTU line yet: insert one right after the [Interface] header, if present.
            val interfaceIndex = lines.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }
            if (interfaceIndex >= 0) {
                lines.add(interfaceIndex + 1, "MTU = $mtu")
            }
        } else {
            lines[mtuIndex] = "MTU = $mtu"
        }
        return lines.joinToString("\n")
    }

    /**
     * Ranks the available servers for a network. Each call bumps a per-bucket counter; servers
     * under a ban are dropped unless all are banned. The rest are sorted by score, the top two
     * occasionally swapped for exploration, and the top three probed when the race is close. The
     * whole order is returned, while lastDecision records only the top three.
     */
    suspend fun selectAutoServers(network: NetworkType): List<ServerEntry> {
        val carrier = carrierProvider.readOperatorName()
        val bucket = bucketFor(carrier, network)
        val now = System.currentTimeMillis()
        val prefs = smartStore.prefs

        // Best latency among working probe results stored for this server and network; null when
        // there is none.
        fun bestLatency(serverId: String): Int? =
            probeStore.getResults(serverId, network).filterIsInstance<ProbeResult>()
                .filter { it.status == ProbeStatus.Working && it.latencyMs != null }
                .minByOrNull { it.latencyMs!! }
                ?.latencyMs

        // Metrics read the stats fresh on each call, so scores computed after probing include the
        // new probe results.
        fun metricsFor(server: ServerEntry): ServerMetrics =
            smartStore.metrics(bucket, server.serverId, bestLatency(server.serverId), server.fallbackLatency)

        // The counter is persisted per bucket and counts calls, not successful connects.
        val exploreKey = "connctr_$bucket"
        val exploreCount = prefs.getInt(exploreKey, 0) + 1
        prefs.edit().putInt(exploreKey, exploreCount).apply()

        val servers = availableServers()
        // A ban holds while its end time is still in the future; when every server is banned, all
        // of them are ranked anyway.
        var order = servers.filter { server ->
            val bannedUntil = prefs.getLong("${SmartConnectStore.statsPrefix(bucket, server.serverId)}banned_until_ms", 0L)
            bannedUntil <= now
        }.ifEmpty { servers }

        // With one server or none there is nothing to rank, and lastDecision is left as it was.
        if (order.size <= 1) return order

        order = order.sortedByDescending { score(metricsFor(it)) }

        var explored = false
        if (order.size >= 2) {
            val topRecent = smartStore.countRecentSuccesses(now, bucket, order[0].serverId)
            val totalRecent = order.sumOf { smartStore.countRecentSuccesses(now, bucket, it.serverId) }
            // With 8 of 10 recent successes on the top server the share is 0.8; on every tenth
            // call, such as the 20th, the second server is moved ahead for that call.
            val topShare = when {
                totalRecent <= 0 -> 0.0
                else -> topRecent.toDouble() / totalRecent
            }
            if (topShare > 0.7 && exploreCount > 0 && exploreCount % 10 == 0) {
                order = listOf(order[1], order[0]) + order.drop(2)
                Log.i("SmartConnectEngine", "SMART_EXPLORE bucket=$bucket idx=$exploreCount swap ${order[0].serverId} ahead of ${order[1].serverId}")
            }
        }

        if (order.size >= 2) {
            val top1 = order[0]
            val top2 = order[1]
            val top1Metrics = metricsFor(top1)
            val s1 = score(top1Metrics)
            val s2 = score(metricsFor(top2))
            val lastSuccessMs = prefs.getLong("${SmartConnectStore.statsPrefix(bucket, top1.serverId)}last_success_ms", 0L)
            // A strong top server scores over 85, succeeded within the last 10 minutes and has a
            // success rate over 90; a missing last success, stored as 0, never counts as recent.
            val strongCandidate = s1 > 85.0 && (now - lastSuccessMs) in 0 until 600_000L && (top1Metrics.successRate ?: 0.0) > 90.0

            // A working or failed probe of the top server within 7 minutes also makes a new probe
            // unnecessary.
            val recentProbe = probeStore.getResults(top1.serverId, network).filterIsInstance<ProbeResult>().any {
                (it.status == ProbeStatus.Working || it.status == ProbeStatus.Failed) && (now - it.testedAt) < 7 * 60_000L
            }
            val canSkipProbe = strongCandidate || recentProbe
            // Probing runs only for a close race: scores of 72 and 60 differ by 12, under 15, so
            // the top three are probed unless the leader is strong or freshly probed.
            if (order.size > 1 && !canSkipProbe && (s1 - s2) < 15.0) {
                val topCandidates = order.take(3)
                val probeTargets = topCandidates.mapNotNull { probeTargetFor(it, network) }
                if (probeTargets.isNotEmpty()) {
                    Log.i(
                        "SmartConnectEngine",
                        "SMART_PROBE bucket=$bucket s1=${"%.1f".format(s1)} s2=${"%.1f".format(s2)} targets=${probeTargets.map { "${it.server.name}/${it.port}" }}",
                    )
                    probeOrchestrator.probeAll(
                        candidates = probeTargets,
                        network = network,
                        shouldStop = { completed ->
                            // Stop once no unprobed candidate could beat the best probed score,
                            // even assuming an optimistic latency for it.
                            val bestScore = topCandidates
                                .filter { completed.containsKey(it.serverId) }
                                .maxOfOrNull { score(metricsFor(it)) }
                            bestScore != null && topCandidates
                                .filter { !completed.containsKey(it.serverId) }
                                .map { score(metricsFor(it).copy(latencyMs = 50)) }
                                .all { it < bestScore }
                        },
                    )
                    // Only the probed top three are re-sorted, by scores that now include the new
                    // probe latencies; the rest keep their order.
                    order = topCandidates.sortedByDescending { score(metricsFor(it)) } + order.drop(3)
                    explored = true
                }
            }
        }

        // Only the first three servers go into lastDecision.
        val chosen = order.take(3)
        Log.i("SmartConnectEngine", "SMART_SELECT bucket=$bucket order=${order.map { it.serverId }}")
        lastDecision = RouteDecision(
            selectedNetwork = network.name,
            carrier = carrier,
            candidates = chosen.map { server ->
                val statsPrefix = SmartConnectStore.statsPrefix(bucket, server.serverId)
                // Stability starts at 100 and loses 10 per reconnect, 20 per dead connection and 5
                // per rotation, clamped to 0..100: one reconnect, one dead and two rotations give
                // 60.
                val reconnects = prefs.getInt("${statsPrefix}reconnects", 0)
                val deadCount = prefs.getInt("${statsPrefix}deads", 0)
                val rotateFallbackCount = prefs.getInt("${statsPrefix}rotations", 0)
                RouteCandidate(
                    serverId = server.serverId,
                    score = score(metricsFor(server)),
                    stability = (100.0 - reconnects * 10.0 - deadCount * 20.0 - rotateFallbackCount * 5.0).coerceIn(0.0, 100.0),
                )
            },
            explored = explored,
        )
        return order
    }

    /**
     * Shown before each retry; the rotations counter bumped here lowers the stability that
     * selectAutoServers reports for this server.
     */
    private fun showRouteRotation(network: NetworkType, fromProfile: ServerProfile) {
        Log.i(
            "SmartConnectEngine",
            "PROFILE_ROTATED network=${network.name} profile=${fromProfile.name} transport=${fromProfile.transport} port=${fromProfile.port} mtu=${fromProfile.mtu}",
        )
        _status.value = ConnectingState("Соединение нестабильно, переключаем маршрут...")
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
            message = "PROFILE_ROTATED ${fromProfile.transport}:${fromProfile.port ?: "-"}",
        )
        val carrier = carrierProvider.readOperatorName()
        val currentBucket = bucketFor(carrier, network)
        val currentServerId = fromProfile.config.serverId
        val prefsKey = "${SmartConnectStore.statsPrefix(currentBucket, currentServerId)}rotations"
        val prefs = smartStore.prefs
        prefs.edit().putInt(prefsKey, prefs.getInt(prefsKey, 0) + 1).apply()
    }

    /**
     * The VLESS and Aminyx runners are stopped with the app context; every other runner through
     * the plain stop().
     */
    private suspend fun stopRunner(runner: ProtocolRunner) {
        when (runner) {
            is VlessRunner -> runner.stop(appContext)
            is AminyxRunner -> runner.stop(appContext)
            else -> runner.stop()
        }
    }

    /**
     * A profile whose protocol has no runner needs no stop.
     */
    private suspend fun stopRunnerForProfile(profile: ServerProfile) {
        runners[protocolName(profile.config.protocol)]?.let { stopRunner(it) }
    }

    /**
     * VpnService.prepare returns an intent when the user still has to grant VPN consent; an
     * exception from it is treated as consent present.
     */
    private fun vpnConsentMissing(): Boolean {
        return try {
            VpnService.prepare(appContext) != null
        } catch (_: Throwable) {
            false
        }
    }

    fun close() {
        // Stops the engine's own reporting work.
        reportingScope.cancel()
    }

    /**
     * Connects, superseding an attempt that already holds [connectMutex].
     * Gives up when the lock cannot be taken within 45 seconds.
     */
    suspend fun connect(
        networkType: NetworkType? = null,
        serverId: String? = null,
        serverName: String? = null,
        forceRefresh: Boolean = false
    ): Boolean {
        // When another connect holds the lock, it is cancelled and this call waits up to 45 s for
        // the lock; if the lock is still held then, this request returns false without attempting
        // anything.
        if (!connectMutex.tryLock()) {
            Log.i("SmartConnectEngine", "connect: an attempt is active \u2014 superseding it")
            inFlightConnect?.cancel(CancellationException("superseded by a new connect request"))
            val acquired = withTimeoutOrNull(45000L) {
                connectMutex.lock()
                true
            }
            if (acquired != true) {
                Log.w("SmartConnectEngine", "connect: lock still held after superseding; aborting this request")
                return false
            }
        }
        // The calling coroutine's job is recorded so a later connect or cancel() can cancel this
        // attempt.
        val job = coroutineContext.job
        inFlightConnect = job
        try {
            // Without consent no server is tried, so nothing is booked against servers.
            if (vpnConsentMissing()) {
                return failNoVpnConsent("before the first attempt")
            }
            return connectLocked(networkType, serverId, serverName, forceRefresh)
        } catch (e: TunnelEstablishException) {
            return failNoVpnConsent("establish() returned null")
        } catch (e: CancellationException) {
            Log.i("SmartConnectEngine", "Connect attempt cancelled; stopping in-progress tunnel")
            withContext(NonCancellable) { connectingRunner?.let { stopRunner(it) } }
            throw e
        } finally {
            connectingRunner = null
            if (inFlightConnect === job) {
                inFlightConnect = null
            }
            connectMutex.unlock()
        }
    }

    /** Stops the connecting and active runners and resets the engine state. */
    suspend fun disconnect() {
        // Stops whatever is starting or running, then clears the active state so
        // needsControlledHandoff and the getters see no tunnel.
        for (runner in listOf(connectingRunner, activeRunner).filterNotNull()) {
            stopRunner(runner)
        }
        connectingRunner = null
        activeRunner = null
        activeProfile = null
        activeNetworkType = NetworkType.OTHER
        rejectedActiveProfiles.clear()
        activeServerId = null
        activeProtocolName = null
        activeServerName = null
        DrariRelService.resetSession()
        DrariRelService.updateState(ConnectionState.Disconnected)

        // Clear status only after the local engine has released the tunnel.
        _status.value = EngineStatus.Disconnected
    }

    fun getActiveProtocolName(): String? = activeProtocolName

    fun getActiveServerId(): String? = activeServerId

    fun getActiveServerName(): String? = activeServerName

    fun getStatus(): StateFlow<EngineStatus> = status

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
        // No active profile, or no network, leaves the owner unchanged.
        val activeProfile = this.activeProfile ?: return
        if (networkType == NetworkType.NONE) return
        configRepo.markValidated(networkType, activeProfile, null)
        activeNetworkType = networkType
        Log.i("SmartConnectEngine", "Validated active profile on switched transport=" + networkType.name)
    }

    /** Counters of the active tunnel, or null when none is running. */
    fun readActiveTunnelStats(): TunnelStatsSnapshot? = activeRunner?.readStats()

    /** Rejects the active profile on [networkType], at most once per network and profile. */
    fun rejectActiveDeadDataPath(networkType: NetworkType) {
        val activeProfile = this.activeProfile ?: return
        // The key pairs network and profile, as "CELLULAR:<profile name>"; a repeated call for the
        // same pair is ignored until disconnect clears the set.
        val key = "${networkType.name}:${activeProfile.name}"
        if (!rejectedActiveProfiles.add(key)) return
        configRepo.markRejected(networkType, activeProfile)
    }

    /**
     * Any engine created in the process sets the shared flag, and nothing here sets it back.
     */
    init {
        initialized.value = true
    }

    /**
     * The whole failover chain, run under [connectMutex]: Aminyx-only mode, the VK-only plan, the
     * profile validated last time on this network, the chosen or ranked servers with their
     * protocols and variants, the VK TURN tier, and last the emergency routes.
     */
    suspend fun connectLocked(networkType: NetworkType?, serverId: String?, serverName: String?, forceRefresh: Boolean): Boolean {
        // Without an explicit network the current one is read from the context.
        val network = networkType ?: appContext.currentNetworkType()
        // Per-connect state from the previous connect is reset before anything is tried.
        paywallBlocked = false
        aminyxPreferredAttempt = false
        lastAttempt = null
        ConnectTrace.begin()
        _status.value = ConnectingState(serverName ?: "Подключение...")
        DrariRelService.updateState(ConnectionState.Connecting)
        // The lock is read once per connect; a blank or missing lock means every protocol
        // FeatureGate allows may be tried.
        val lock = protocolLock()
        val lockedProtocol = lock.orEmpty()
        val protocolLocked = !lock.isNullOrBlank()
        // These Ref holders are shared by every tier of this connect, so attempts, the budget
        // clock and the emergency flag carry over from one tier to the next.
        val startedAt = Ref.LongRef().apply { element = SystemClock.elapsedRealtime() }
        val attempts = Ref.IntRef()
        val emergencyActive = Ref.BooleanRef()
        val budgetArmed = Ref.BooleanRef()
        val networkVlessFailed = Ref.BooleanRef()
        // Insertion order is kept, and its size is reported in the final error detail.
        val triedProfiles = LinkedHashSet<String>()
        // A server the user picked is tried even where its profiles were rejected before.
        val ignoreRejections = serverId != null
        // Each step funnels through this lambda, so all of them share the same counters and tried
        // set.
        val attempt: suspend (ServerProfile, Boolean) -> Boolean = { profile, validated ->
            tryProfile(lockedProtocol, startedAt, attempts, emergencyActive, budgetArmed, triedProfiles, ignoreRejections, network, networkVlessFailed, profile, validated)
        }
        // The cached VK server list goes first and a freshly fetched one second; any() stops at
        // the first success.
        suspend fun vkTier(plan: ConnectPlan): Boolean = listOf(true, false).any { cacheOnly ->
            tryVkTurnTierFull(protocolLocked, plan, attempts, lockedProtocol, startedAt, emergencyActive, budgetArmed, triedProfiles, ignoreRejections, network, networkVlessFailed, cacheOnly)
        }
        try {
            // With the remote switch on and the account locked to Aminyx, only the Aminyx path
            // runs; a paywall or the lock then ends the chain, so the steps below run only if
            // neither applies.
            if (aminyxEnabled() && aminyxExplicit()) {
                aminyxPreferredAttempt = true
                if (connectAminyxOnly(network, attempt, tryServersSafely = serverId == null && !forceRefresh, preferredServerId = serverId)) return true
                if (paywallBlocked) return failPaywall(network)
                if (protocolLocked) return failLocked(lockedProtocol)
                aminyxPreferredAttempt = false
            }
            // A lock to VK TURN makes the VK tier the only step; its failure is reported as a lock
            // failure.
            val plan = if (ProtocolNames.normalize(lockedProtocol) == "vkturn") ConnectPlan.VK_ONLY else ConnectPlan.DEFAULT
            if (plan == ConnectPlan.VK_ONLY) {
                return vkTier(plan) || failLocked(lockedProtocol)
            }
            // Tries the server and protocol saved on the last success for this network, marked
            // validated, unless a refresh was forced or a server was picked.
            if (!forceRefresh && serverId == null) {
                val last = smartStore.loadServer(network)
                val server = last?.let { saved -> availableServers().firstOrNull { it.id == saved.serverId } }
                if (last != null && server != null) {
                    val base = fetchProfile(server, last.protocol)
                    if (base == null && paywallBlocked) return failPaywall(network)
                    if (base != null && profileVariants(base, network).any { attempt(it, true) }) return true
                }
            }
            // From here the 38 s budget counts even before the first attempt.
            budgetArmed.element = true
            val best = currentBestServer()
            // A picked server goes through pickPreferred; otherwise the best known server leads
            // the auto ranking, with duplicates by id removed.
            val order = if (serverId != null) {
                pickPreferred(serverId, availableServers())
            } else {
                (listOfNotNull(best) + selectAutoServers(network)).distinctBy { it.id }
            }
            for ((index, server) in order.withIndex()) {
                if (attempts.element >= 6) break
                if (index > 0) _status.value = ConnectingState(server.name)
                // The best known protocol goes first only for the best known server.
                val preferred = currentBestProtocol()?.takeIf { best != null && best.id == server.id }
                // Protocols are tried in the server's order after that one, once each, and only
                // those the lock allows.
                for (protocol in (listOfNotNull(preferred) + server.protocols).distinct().filter { protocolAllowed(lockedProtocol, it) }) {
                    if (attempts.element >= 6) break
                    val base = fetchProfile(server, protocol)
                    if (base == null) {
                        if (paywallBlocked) return failPaywall(network)
                        continue
                    }
                    for (profile in profileVariants(base, network)) {
                        if (attempt(profile, false)) return true
                        if (attempts.element >= 6) break
                    }
                }
            }
            // The VK tier runs after the server loop, using what remains of the shared attempt
            // budget.
            if (vkTier(plan)) return true
            // A locked account never reaches the emergency routes.
            if (protocolLocked) return failLocked(lockedProtocol)
            return emergencyThenFail(
                attempts, network, networkVlessFailed, emergencyActive, lockedProtocol, startedAt, budgetArmed,
                triedProfiles, ignoreRejections, "all_routes_failed", "Не удалось подключиться: все маршруты недоступны",
                "All routes failed", "attempts=${attempts.element}, tried=${triedProfiles.size}",
            )
        } catch (e: VpnPermissionException) {
            return failNoVpnConsent("during attempt")
        }
    }

    /** Starts the profile's runner and checks the tunnel; the runner keeps running either way. */
    suspend fun attemptProfile(profile: ServerProfile): ConnectionHealth {
        // The lookup goes by protocolName, so WireGuard and AmneziaWG profiles share one runner
        // instance.
        val runner = runners[protocolName(profile.config.protocol)]
        if (runner == null) {
            // A protocol without a runner is traced as a failed engine start with "no_runner" and
            // judged DeadHandshake.
            lastAttempt = AttemptTrace(true, 0L, 0L, null, "no_runner")
            return ConnectionHealth.DeadHandshake
        }
        // Published before start so that cancelling the connect can stop this runner.
        connectingRunner = runner
        // The error field is cleared so that a failed start's trace carries only this start's
        // error.
        DrariRelService.engineError = null
        val startedAt = SystemClock.elapsedRealtime()
        val started = runner.start(profile.config, appContext)
        val runnerStartMs = SystemClock.elapsedRealtime() - startedAt
        if (!started) {
            lastAttempt = AttemptTrace(true, runnerStartMs, 0L, null, DrariRelService.engineError)
            return ConnectionHealth.DeadHandshake
        }
        val checkStartedAt = SystemClock.elapsedRealtime()
        val result = healthChecker.check(runner, profile)
        // A started runner's trace carries the start and check durations and the probe from the
        // health check.
        lastAttempt = AttemptTrace(false, runnerStartMs, SystemClock.elapsedRealtime() - checkStartedAt, result.probe, null)
        return result.health
    }

    /** Makes a healthy profile the active one and publishes Connected. */
    private fun acceptProfile(profile: ServerProfile, network: NetworkType, startedAtMs: Long, diag: DiagnosticsCollector.Params?) {
        // Latency counts from the start of the connect: accepted at 9500 ms after an earlier
        // failed attempt, the saved latency is 9500, not the last attempt's time.
        val latency = SystemClock.elapsedRealtime() - startedAtMs
        val config = profile.config
        activeRunner = runners[protocolName(config.protocol)]
        activeProfile = profile
        activeNetworkType = network
        activeServerId = config.serverId
        activeServerName = config.serverName
        activeProtocolName = protocolName(config.protocol)
        // The profile becomes the validated one for this network and the saved server, which the
        // next connectLocked tries first.
        configRepo.markValidated(network, profile, diag)
        smartStore.saveServer(network, profile, latency)
        reportSuccess(profile, latency.toInt(), diag)
        // The runtime registry's best server and protocol become the ones currentBestServer and
        // currentBestProtocol supply to later connects when wired to it.
        RuntimeRegistry.currentBestServer.value = availableServers().firstOrNull { it.id == config.serverId }
        RuntimeRegistry.currentBestProtocol.value = activeProtocolName
        _status.value = ConnectedState(config.serverName, config.protocol)
        DrariRelService.updateState(ConnectionState.Connected)
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(connected = true, connecting = false, error = null, protocol = config.protocol)
        Log.i(TAG, "CONNECTED ${profile.name} in ${latency}ms network=${network.name} fingerprint=${networkFingerprint()}")
    }

    /**
     * The latest list wins; the registry is consulted only when that list is empty.
     */
    private fun availableServers(): List<ServerEntry> = latestAvailableServers().ifEmpty { serverRegistry.servers() }

    /**
     * Metrics per aminyx node in the current carrier bucket, computed without probe latency.
     */
    private fun aminyxMetricsOf(network: NetworkType): Map<String, ServerMetrics> {
        val bucket = bucketFor(carrierProvider.readOperatorName(), network)
        return availableServers().filter { "aminyx" in it.tags }
            .associate { it.id to smartStore.metrics(bucket, it.id, null, it.fallbackLatency) }
    }

    private fun bucketFor(carrier: String?, network: NetworkType): String = NetworkBucket.keyFor(carrier, network)

    private fun score(metrics: ServerMetrics): Double = metrics.score

    /** Cancels a connect in progress and takes everything down. */
    suspend fun cancel() {
        inFlightConnect?.cancel(CancellationException("cancelled by user"))
        disconnect()
    }

    /**
     * Connects from what is stored when nothing fresher is known: the stored catalog, or failing
     * that the servers of the configs that worked before.
     */
    suspend fun connect(networkType: NetworkType, servers: List<ServerEntry>, premiumConfigs: List<ProtocolConfig>): Boolean {
        // Seeds the registry only when it is empty: from the given servers, or else one entry per
        // server id in the configs, so two configs of server s1 yield one entry listing both
        // protocol names.
        if (serverRegistry.servers().isEmpty()) {
            serverRegistry.replaceAll(servers.ifEmpty {
                premiumConfigs.groupBy { it.serverId }.map { (id, configs) ->
                    ServerEntry(id, configs.first().serverName, "", "", true, protocols = configs.map { protocolName(it.protocol) })
                }
            })
        }
        return connect(networkType)
    }

    /**
     * A blank lock counts as no lock; the protocol must pass both the explicit lock check and the
     * account-wide rule above.
     */
    private fun protocolAllowed(lockedProtocol: String, protocol: String): Boolean =
        FeatureGate.isProtocolAllowed(lockedProtocol.ifBlank { null }, protocol) && protocolAllowed(protocol)

    /** The remote beta switch for Aminyx. */
    private fun aminyxEnabled(): Boolean = remoteConfigStore.isAminyxEnabled()

    /** The account is locked to Aminyx. */
    private fun aminyxExplicit(): Boolean = ProtocolNames.normalize(protocolLock().orEmpty()) == "aminyx"

    /** The one protocol the account may use, or null. */
    private fun protocolLock(): String? = configRepo.entitlementCache.prefs.getString("protocol_lock", null)

    /**
     * Keys and values are turned into strings, so a null value reads as the text "null".
     */
    private val ProtocolConfig.extras: Map<String, String>
        get() = (extra as Map<*, *>).entries.associate { (key, value) -> key.toString() to value.toString() }

    /**
     * The copy keeps the original extras, so every variant carries the base profile's hints.
     */
    private fun ProtocolConfig.copy(configText: String = this.configText, protocol: VpnProtocol = this.protocol) =
        ProtocolConfig(serverId, serverName, configText, protocol, extra)

    companion object {
        private const val TAG = "SmartConnectEngine"

        // Process-wide, set by the init block of any engine.
        private val initialized = MutableStateFlow(false)

        /** Whether an engine has been made in this process. */
        @JvmStatic
        fun isInitialized(): Boolean = initialized.value

        // Lets callers observe the flag rather than poll isInitialized.
        @JvmStatic
        fun initFlag(): StateFlow<Boolean> = initialized
    }
}
