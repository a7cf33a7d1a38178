package com.drarirel.app.vpn

import android.content.Context
import android.net.VpnService
import android.util.Log
import app.connect.ProbeResultStore
import connect.ServerEntry
import connect.ServerMetrics
import app.connect.ServerProfile
import connect.SmartStore
import probe.ProbeOrchestrator
import probe.ProbeStatus
import runner.EmergencyConfigProvider
import app.vpn.ConnectingState
import app.vpn.NetworkType
import app.vpn.OperatorNameReader
import app.vpn.ProtocolRunner
import vpn.RouteCandidate
import vpn.RouteDecision
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow

class SmartConnectEngine(
    context: Context,
    private val probeStore: ProbeResultStore,
    private val carrierProvider: OperatorNameReader,
    private val probeOrchestrator: ProbeOrchestrator,
    private val runners: Map<String, ProtocolRunner>,
    private val _status: MutableStateFlow<ConnectingState>,
    private val reportingScope: CoroutineScope,
) {
    private val appContext = context.applicationContext
    private val smartStore: SmartStore = SmartStore(appContext)

    private var lastDecision: RouteDecision? = null

    private fun rewriteEndpointPort(config: String, port: Int): String {
        // Lines are rejoined with "\n", so CRLF endings come out as LF.
        return config.lineSequence().joinToString("\n") { line ->
            if (line.substringBefore('=').trim().equals("Endpoint", ignoreCase = true)) {
                val endpoint = line.substringAfter('=', "").trim()
                "Endpoint = " + endpoint.substringBeforeLast(':', endpoint) + ":" + port
            } else {
                line
            }
        }
    }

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

    suspend fun selectAutoServers(network: NetworkType): List<ServerEntry> {
        val carrier = carrierProvider.readOperatorName()
        val bucket = bucketFor(carrier, network)
        val now = System.currentTimeMillis()
        val prefs = smartStore.prefs

        fun bestLatency(serverId: String): Int? =
            probeStore.getResults(serverId, network)
                .filter { it.status == ProbeStatus.Working && it.latencyMs != null }
                .minByOrNull { it.latencyMs!! }
                ?.latencyMs

        fun metricsFor(server: ServerEntry): ServerMetrics =
            smartStore.metrics(bucket, server.serverId, bestLatency(server.serverId), server.fallbackLatency)

        val exploreKey = "connctr_$bucket"
        // The counter goes up on every call, including calls that return early at one server or
        // fewer, so the every-tenth check counts calls rather than full selections.
        val exploreCount = prefs.getInt(exploreKey, 0) + 1
        prefs.edit().putInt(exploreKey, exploreCount).apply()

        val servers = availableServers()
        var order = servers.filter { server ->
            val bannedUntil = prefs.getLong("${smartStore.statsPrefix(bucket, server.serverId)}banned_until_ms", 0L)
            bannedUntil <= now
        }.ifEmpty { servers }

        // With zero or one server, lastDecision is left as it was.
        if (order.size <= 1) return order

        order = order.sortedByDescending { score(metricsFor(it)) }

        var explored = false
        if (order.size >= 2) {
            val topRecent = smartStore.countRecent(now, bucket, order[0].serverId)
            val totalRecent = order.sumOf { smartStore.countRecent(now, bucket, it.serverId) }
            val topShare = when {
                // With no recent connects, the share is 0, so the swap never happens.
                totalRecent <= 0 -> 0.0
                else -> topRecent.toDouble() / totalRecent
            }
            // Every tenth connect in a bucket, if the top server took over 70% of recent connects,
            // the top two swap so the runner-up gets tried. For example, a count of 20 with a
            // share of 0.8 swaps them, while a count of 21 does not.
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
            val lastSuccessMs = prefs.getLong("${smartStore.statsPrefix(bucket, top1.serverId)}last_success_ms", 0L)
            // A success 10 minutes (600_000 ms) or less ago is required. The `0 until` range
            // rejects a zero default and a timestamp ahead of the clock, so both count as no
            // recent success.
            val strongCandidate = s1 > 85.0 && (now - lastSuccessMs) in 0 until 600_000L && (top1Metrics.successRate ?: 0.0) > 90.0

            val recentProbe = probeStore.getResults(top1.serverId, network).any {
                (it.status == ProbeStatus.Working || it.status == ProbeStatus.Failed) && (now - it.timeMs) < 7 * 60_000L
            }
            val canSkipProbe = strongCandidate || recentProbe
            // Probing runs only when the top two scores are under 15 points apart and neither
            // shortcut applies. For example, 80 vs 70 probes, and 90 vs 70 does not.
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
                    // Only the first three are re-sorted with the fresh probe results, and the
                    // rest keep their earlier order.
                    order = topCandidates.sortedByDescending { score(metricsFor(it)) } + order.drop(3)
                    explored = true
                }
            }
        }

        // Only the first three go into the decision, but the full order is returned.
        val chosen = order.take(3)
        Log.i("SmartConnectEngine", "SMART_SELECT bucket=$bucket order=${order.map { it.serverId }}")
        lastDecision = RouteDecision(
            selectedNetwork = network.name,
            carrier = carrier,
            candidates = chosen.map { server ->
                val stats = "${smartStore.statsPrefix(bucket, server.serverId)}"
                val reconnects = prefs.getInt("${stats}reconnects", 0)
                val deadCount = prefs.getInt("${stats}deads", 0)
                val rotateFallbackCount = prefs.getInt("${stats}rotations", 0)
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

    private fun showRouteRotation(network: NetworkType, fromProfile: ServerProfile) {
        Log.i(
            "SmartConnectEngine",
            "PROFILE_ROTATED network=${network.name} profile=${fromProfile.profileName} transport=${fromProfile.transport} port=${fromProfile.port} mtu=${fromProfile.mtu}",
        )
        _status.value = ConnectingState("Соединение нестабильно, переключаем маршрут...")
        DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(
            lastEvent = "PROFILE_ROTATED ${fromProfile.transport}:${fromProfile.port ?: "-"}",
        )
        val carrier = carrierProvider.readOperatorName()
        val currentBucket = bucketFor(carrier, network)
        val currentServerId = fromProfile.config.serverId
        val prefsKey = "${smartStore.statsPrefix(currentBucket, currentServerId)}rotations"
        val prefs = smartStore.prefs
        // This counter feeds the rotation penalty of 5 per rotation in the stability figure.
        prefs.edit().putInt(prefsKey, prefs.getInt(prefsKey, 0) + 1).apply()
    }

    private suspend fun stopRunner(runner: ProtocolRunner) {
        when (runner) {
            is VlessRunner -> runner.stop(appContext)
            is AminyxRunner -> runner.stop(appContext)
            is EmergencyConfigProvider -> runner.stop(appContext)
            else -> runner.stop()
        }
    }

    private suspend fun stopRunnerForProfile(profile: ServerProfile) {
        runners[protocolName(profile.config.protocol)]?.let { stopRunner(it) }
    }

    private fun vpnConsentMissing(): Boolean {
        return try {
            // prepare returns an Intent only when the user still has to grant consent. Any
            // exception is treated as consent present.
            VpnService.prepare(appContext) != null
        } catch (_: Throwable) {
            false
        }
    }

    fun close() {
        // This cancels the scope passed in, which stops all work launched in it, not just this
        // engine's.
        reportingScope.cancel()
    }
}
