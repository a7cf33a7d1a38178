package com.drarirel.app.vpn

import android.util.Log
import app.connect.ServerEntry
import app.connect.ServerProfile
import app.connect.ServerRegistry
import app.connect.SmartConnectStore
import app.connect.VpnConfigRepository
import com.drarirel.app.app.connect.pickPreferred
import com.drarirel.app.app.connect.rankByMetrics
import com.drarirel.app.diagnostics.DiagClassifier
import com.drarirel.app.diagnostics.DiagnosticsCollector
import kotlinx.coroutines.flow.MutableStateFlow
import vk.VkTurnParams
import vkturn.TurnRelayState

class SmartConnectEngine(
    private val serverRegistry: ServerRegistry,
    val configRepo: VpnConfigRepository,
    private val smartStore: SmartConnectStore,
    private val runners: Map<String, ProtocolRunner>,
) {
    private var currentVk: VkTurnParams? = null

    @Volatile
    private var lastAttempt: AttemptTrace? = null

    @Volatile
    private var paywallBlocked: Boolean = false

    private val _status = MutableStateFlow<ConnectionStatus>(ConnectionStatus.Idle)

    private fun buildDiag(
        profile: ServerProfile,
        health: ConnectionHealth,
        networkType: NetworkType,
    ): DiagnosticsCollector.Params? = try {
        val trace = lastAttempt
        val probe = trace?.probe
        val unhealthy = health != ConnectionHealth.Healthy
        // Engine-start classification applies only to an unhealthy result whose engine failed to
        // start.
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
        // Cause precedence is engine detail, then probe cause, then the traffic symptom, then
        // "other".
        val cause = when {
            !unhealthy -> null
            detail != null -> detail.cause
            probe?.cause != null -> probe.cause
            health == ConnectionHealth.NoTraffic ||
                health == ConnectionHealth.DeadDataPath -> "no_traffic"
            else -> "other"
        }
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
            emergency = profile.params.extras["emergency"] == "true",
            errorCode = if (unhealthy && trace != null && trace.engineStartFailed) trace.engineError else null,
            vk = if (profile.params.protocol == VpnProtocol.VkTurn) {
                // The enabled flag is read from the relay state at the moment the params are
                // built.
                currentVk?.copy(enabled = TurnRelayState.enabled)
            } else null,
        )
    } catch (e: Exception) {
        // Any failure yields null, so building diagnostics never throws into the caller.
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
        fun List<ServerEntry>.withAminyx(): List<ServerEntry> =
            filter { "aminyx" in it.tags }

        suspend fun aminyxServers(): List<ServerEntry> {
            val withAminyx = availableServers().withAminyx()
            // With no aminyx node at all, the ban lookup is skipped.
            if (withAminyx.isEmpty()) return withAminyx
            val allowed = selectAutoServers(networkType).withAminyx()
            // If every aminyx node is banned, the whole unbanned-or-not aminyx list is used
            // instead of returning nothing.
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

        // Without an aminyx runner, no catalog or network work is done.
        if (runners["aminyx"] == null) {
            Log.w("SmartConnectEngine", "AMINYX_MODE: no Aminyx runner in this build")
            return false
        }
        // An explicit server id bypasses both the ban filter and the safe mode, picking from every
        // aminyx entry.
        preferredServerId?.let { requestedId ->
            val picked = pickPreferred(requestedId, availableServers().withAminyx())
            Log.i("SmartConnectEngine", "AMINYX_PICKED servers=${picked.map { it.id }}")
            ConnectTrace.begin()
            for (server in picked) {
                val baseProfile = fetchProfile(server, "aminyx")
                if (baseProfile == null) {
                    // A paywall stops the whole search. Any other failed profile fetch just skips
                    // that server.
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
        if (tryServersSafely) {
            val entries = availableServers()
            val metrics = aminyxMetricsOf(networkType)
            // Число сбоев ноды за последние 30 минут.
            val recentFailureCount = { serverId: String ->
                smartStore.countRecent(30 * 60 * 1000L, "fail_${serverId}_aminyx")
            }
            val aminyxCandidates = entries.withAminyx()
            // Any aminyx node with even one failure in the window empties the subset, so the loop
            // below tries nothing and false is returned.
            val subset =
                if (
                    aminyxCandidates.isNotEmpty() &&
                    aminyxCandidates.any { recentFailureCount(it.id) > 0 }
                ) {
                    emptyList()
                } else {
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
                // Only the first server whose profile resolves is tried, and only with its first
                // variant. Its result is returned whether or not it connected.
                return tryProfile(profile, false)
            }
            return false
        }
        var servers = aminyxServers()
        if (servers.isEmpty()) {
            // В кэшированном каталоге нет aminyx-нод — обновляем каталог и ищем снова.
            Log.i(
                "SmartConnectEngine",
                "AMINYX_MODE: no aminyx node in the cached catalog; refreshing it",
            )
            // A failed refresh is only logged; the second lookup then runs against the same cached
            // catalog.
            runCatching { configRepo.fetchServers() }
                .onSuccess { serverRegistry.saveCatalog(it) }
                .onFailure { Log.w("SmartConnectEngine", "AMINYX_MODE: catalog refresh failed: ${it.message}") }
            servers = aminyxServers()
        }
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
        var firstServerAttempt = true
        for (server in servers) {
            // Status changes only from the second server onward; the first attempt leaves the
            // current status untouched.
            if (!firstServerAttempt) {
                _status.value = ConnectionStatus.Connecting(server.name)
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
}
