package app.vpn

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.CancellationException

/**
 * Monitors VPN tunnel health by actually testing connectivity through the tunnel.
 */
class TunnelHealthMonitor(
    internal val scope: CoroutineScope,
    private val tunnel: TunnelStateSource,
) {
    private val _state = MutableStateFlow(HealthState.Unknown)
    val state: MutableStateFlow<HealthState> = _state

    private val _lastCheckAt = MutableStateFlow(0L)
    val lastCheckAt: StateFlow<Long> = _lastCheckAt.asStateFlow()

    private val _latencyMs = MutableStateFlow<Long?>(null)
    val latencyMs: StateFlow<Long?> = _latencyMs.asStateFlow()

    internal var probeJob: Job? = null

    @Volatile internal var consecutiveFailures: Int = 0
    @Volatile internal var consecutiveHealthy: Int = 0
    @Volatile internal var lastDeadAt: Long = 0L

    /** Waits for the tunnel to settle, then probes forever; the pause grows while the tunnel stays healthy. */
    fun start() {
        // No delay before the first probe would catch the tunnel mid-setup; the first check waits
        // 5 s.
        probeJob = scope.launch { probeLoop() }
    }

    /** The probe loop start() runs; the connection observer launches it the same way. */
    internal suspend fun probeLoop() {
        Log.i(TAG, "HEALTH_STABILIZING active tunnel window=5000ms")
        delay(5000L)
        while (true) {
            val result = withContext(Dispatchers.IO) { probeSuspend() }
            _lastCheckAt.value = System.currentTimeMillis()
            _latencyMs.value = result.latencyMs
            recordResult(result)
            // Backoff: any non-Healthy state polls every 10 s, then 30 s, 45 s from the 4th
            // healthy probe in a row, 60 s from the 8th.
            val interval = when {
                _state.value != HealthState.Healthy -> 10_000L
                consecutiveHealthy >= 8 -> 60_000L
                consecutiveHealthy >= 4 -> 45_000L
                else -> 30_000L
            }
            delay(interval)
        }
    }

    fun stop() {
        probeJob?.cancel()
        probeJob = null
        // Counters and lastDeadAt reset so a later start() begins fresh, and its first Dead is not
        // held back by the 60 s gap.
        _state.value = HealthState.Unknown
        _latencyMs.value = null
        consecutiveFailures = 0
        consecutiveHealthy = 0
        lastDeadAt = 0L
        Log.i(TAG, "Health monitoring stopped")
    }

    /** One-off probe on demand; applies same state transitions as the loop. */
    suspend fun refresh(): HealthState {
        val result = withContext(Dispatchers.IO) { probeSuspend() }
        _lastCheckAt.value = System.currentTimeMillis()
        _latencyMs.value = result.latencyMs
        recordResult(result)
        return _state.value
    }

    private fun recordResult(result: ProbeResult) {
        val now = System.currentTimeMillis()
        val newState = when {
            result.healthy -> {
                consecutiveFailures = 0
                consecutiveHealthy++
                HealthState.Healthy
            }
            else -> {
                consecutiveHealthy = 0
                consecutiveFailures++

                if (consecutiveFailures >= 3 && now - lastDeadAt >= MIN_DEAD_INTERVAL_MS) {
                    lastDeadAt = now
                    if (result.dataPathDead) {
                        Log.e(TAG, "DEAD_DATA_PATH rx=${result.rxBytes} tx=${result.txBytes}")
                    } else if (!result.hasRecentHandshake) {
                        Log.e(TAG, "Tunnel dead: no handshake and repeated health failures")
                    }
                    HealthState.Dead
                } else {
                    HealthState.Degraded
                }
            }
        }

        // Only changes are logged, but state and tracking are written on every result.
        if (newState != _state.value) {
            Log.i(TAG, "Health: ${_state.value} -> $newState (failures=$consecutiveFailures, healthy=$consecutiveHealthy)")
        }
        _state.value = newState
        ErrorReporter.current?.track("tunnel_health", newState.name)
    }

    private data class ProbeResult(
        val healthy: Boolean,
        val latencyMs: Long?,
        val hasRecentHandshake: Boolean,
        val dataPathDead: Boolean,
        val rxBytes: Long,
        val txBytes: Long,
    )

    private data class ProbeOutcome(val ok: Boolean, val latencyMs: Long?)

    private suspend fun probeSuspend(): ProbeResult {
        val tunnelUp = tunnel.isTunnelActive && !tunnel.isTransportHalted

        if (tunnelUp) {
            // A stale transport counts as a failure without any network probe; dataPathDead stays
            // false, so Dead logs the handshake message.
            if (tunnel.isTransportStale) {
                return ProbeResult(
                    healthy = false,
                    latencyMs = null,
                    hasRecentHandshake = false,
                    dataPathDead = false,
                    rxBytes = 0,
                    txBytes = 0,
                )
            }
            // Route probe through the Xray service's SOCKS inbound (127.0.0.1:10810).
            // This verifies the same path user traffic uses:
            // app -> Xray SOCKS mux -> VLESS/REALITY stream -> server.
            val socksResult = probeUrls(
                PROBE_URLS_DIRECT,
                Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", tunnel.socksPort)),
            )
            // rxBytes and txBytes are fixed markers derived from the probe outcome, not measured
            // traffic.
            return ProbeResult(
                healthy = socksResult.ok,
                latencyMs = socksResult.latencyMs,
                hasRecentHandshake = socksResult.ok,
                dataPathDead = !socksResult.ok,
                rxBytes = if (socksResult.ok) 1024L else 0L,
                txBytes = 1024L,
            )
        }

        /**
         * With no tunnel up, this checks plain connectivity; dataPathDead is never set here.
         */
        val direct = probeUrls(PROBE_URLS_DIRECT, null)
        return ProbeResult(
            healthy = direct.ok,
            latencyMs = direct.latencyMs,
            hasRecentHandshake = direct.ok,
            dataPathDead = false,
            rxBytes = 0,
            txBytes = 0,
        )
    }

    private fun probeUrls(urls: List<String>, proxy: Proxy?): ProbeOutcome {
        for (urlString in urls) {
            val startTime = System.currentTimeMillis()
            try {
                val url = URL(urlString)
                val connection = if (proxy != null) {
                    url.openConnection(proxy)
                } else {
                    url.openConnection()
                } as HttpURLConnection

                connection.connectTimeout = PROBE_TIMEOUT
                connection.readTimeout = PROBE_TIMEOUT
                connection.requestMethod = "GET"
                // Redirects are not followed; a 3xx still falls in the accepted range below.
                connection.instanceFollowRedirects = false

                // Released on a timeout or refusal as well.
                val responseCode = try { connection.responseCode } finally { connection.disconnect() }

                // Any 2xx–4xx answer proves the path works. A 5xx or exception moves to the next
                // URL, and only when every URL fails is the result not ok.
                if (responseCode in 200..499) {
                    return ProbeOutcome(ok = true, latencyMs = System.currentTimeMillis() - startTime)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "PROBE_FAILED url=$urlString proxy=${proxy != null} err=${e.javaClass.simpleName}: ${e.message}")
            }
        }
        return ProbeOutcome(ok = false, latencyMs = null)
    }

    companion object {
        private const val TAG = "VpnHealthMonitor"

        // A comma-separated drarirel.health.probeUrls points the probes elsewhere, e.g. at this machine.
        val PROBE_URLS_DIRECT: List<String> get() = System.getProperty("drarirel.health.probeUrls")?.split(",") ?: listOf(
            "http://cp.cloudflare.com/generate_204",
            "http://connectivitycheck.gstatic.com/generate_204",
        )

        private const val PROBE_TIMEOUT = 5000

        private const val MIN_DEAD_INTERVAL_MS = 60_000L

        private val HANDSHAKE_AGE_PATTERN = Regex("(?:handshake|stale)\\s+(\\d+)s\\s+ago")
    }
}

/** The monitor under the name the connection observer uses. */
typealias VpnTunnelController = TunnelHealthMonitor

/** Runs a monitor's probe loop as a coroutine body. */
internal class HealthProbeLoop(private val monitor: TunnelHealthMonitor) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = monitor.probeLoop()
}

/** The tunnel's health as judged from outside: Unknown until the first probe. */
enum class HealthState { Unknown, Healthy, Degraded, Dead }

/**
 * Where the monitor reads the Xray transport from (XrayVpnService); with no Xray tunnel up, as with
 * WireGuard/AmneziaWG, which have no SOCKS inbound, the probe goes the direct way.
 */
interface TunnelStateSource {
    /** An Xray transport is up or being re-established. */
    val isTunnelActive: Boolean

    /** The transport's core has gone. */
    val isTransportHalted: Boolean

    /** The transport is being re-established, so it is not to be probed. */
    val isTransportStale: Boolean

    /** The port of the transport's SOCKS inbound. */
    val socksPort: Int
}
