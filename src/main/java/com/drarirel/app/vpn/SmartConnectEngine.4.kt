package com.drarirel.app.vpn

import android.os.SystemClock
import android.util.Log
import app.api.ServerEntry
import app.connect.BanSchedule
import app.connect.ConfigFailure
import app.connect.ConfigSource
import app.connect.EmergencyCandidate
import app.connect.FailureReason
import app.connect.FeatureGate
import app.connect.Ready
import app.connect.ServerInfo
import app.connect.ServerProfile
import app.connect.SmartConnectStore
import app.connect.TransportComparator
import app.connect.VpnConfigRepository
import app.vpn.AttemptDetail
import app.diag.DiagCollector
import app.diag.DiagLog
import app.probe.ProbeTarget
import app.probe.ProbeTransports
import app.util.NetworkBucket
import app.vpn.VkTurnNotifier
import app.vpn.EmergencyOrderComparator
import app.vpn.NetworkType
import app.vpn.OperatorNameReader
import app.vpn.ProtocolConfig
import app.vpn.ProtocolNames
import app.vpn.ResultKind
import app.vpn.VlessRouteRewriter
import app.vpn.VpnProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue

class SmartConnectEngine(
    val configRepo: VpnConfigRepository,
    private val smartStore: SmartConnectStore,
    private val carrierProvider: OperatorNameReader,
    private val aminyxEnabled: () -> Boolean,
    private val aminyxExplicit: () -> Boolean,
    private val protocolLock: () -> String?,
    private val reportingScope: CoroutineScope,
) {

    companion object {
        private const val TAG = "SmartConnectEngine"
    }

    @Volatile
    private var paywallBlocked: Boolean = false
    @Volatile
    private var aminyxPreferredAttempt: Boolean = false

    // Failure reports for VK TURN profiles are held here while no VK TURN listener is registered.
    val pendingVkFailures = ConcurrentLinkedQueue<suspend () -> Unit>()
    private val diagCollector: DiagCollector by lazy { DiagCollector() }
    val diagLog: DiagLog by lazy { DiagLog(diagCollector) }

    suspend fun fetchProfile(server: ServerInfo, protocol: String): ServerProfile? {
        val startedAt = SystemClock.elapsedRealtime()
        try {
            val status = configRepo.fetchConfig(protocol, server.id)
            // A paywall refusal returns without a cooldown, and the flag stays set for later
            // fetches.
            if (status is ConfigFailure && status.reason == FailureReason.Auth && status.code == "paywall_blocked") {
                paywallBlocked = true
                Log.i(TAG, "PAYWALL_BLOCK (HTTP 402) from ${server.id}: aborting failover chain")
                return null
            }
            // Any other non-Ready status also returns null, without the cooldown that the catch
            // block writes.
            val ready = status as? Ready ?: return null
            Log.i(TAG, "TIMING fetchProfile api=${SystemClock.elapsedRealtime() - startedAt}ms server=${server.id} protocol=$protocol")
            val configText = ready.configText ?: return null
            val config = ProtocolConfig(
                ready.serverId ?: server.id,
                ready.name ?: server.name,
                configText,
                protocolNameToVpnProtocol(ready.protocol ?: protocol),
                ready.extras.asMap(),
            )
            return configRepo.buildProfile(config, ready.source)
        } catch (e: Exception) {
            Log.w(TAG, "Config fetch error for ${server.id}/$protocol: ${e.message}")
            smartStore.putCooldown(1_800_000L, "fail_${server.id}_$protocol")
            recordConfigFetchFailure(server.id, protocol, e, SystemClock.elapsedRealtime() - startedAt)
            return null
        }
    }

    // Keeps the first and last four characters of the first UUID in the text.
    private fun maskedUuid(text: String): String {
        val match = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}").find(text)
            ?: return "-"
        val uuid = match.value
        // For a 36-character UUID this keeps indices 0–3 and 32–35 around an ellipsis.
        return uuid.substring(0, 4) + "\u2026" + uuid.substring(uuid.length - 4)
    }

    private fun orderEmergencyCandidates(
        candidates: List<EmergencyCandidate>,
        network: NetworkType,
        vlessFailed: Boolean,
    ): List<EmergencyCandidate> {
        var ordered = candidates
        // Outside cellular-after-VLESS-failure the input order is kept.
        if (network == NetworkType.CELLULAR && vlessFailed) {
            Log.w(TAG, "EMERGENCY_ORDER cellular VLESS failed; order=XHTTP > AmneziaWG > embedded Reality")
            ordered = ordered.sortedWith(EmergencyOrderComparator())
        }
        return ordered
    }

    private fun orderedVariants(variants: List<ServerProfile>, network: NetworkType): List<ServerProfile> {
        // distinctBy keeps the first occurrence, so the base profile wins over variants with the
        // same key.
        val unique = variants.distinctBy { it.variantKey }
        val stored = smartStore.load(network)?.preferredVariant
        // The stored preference moves to the front only if it is among these keys; the rest keep
        // their order.
        val ordered = unique.map { it.variantKey }
            .let { keys -> if (stored != null && keys.contains(stored)) listOf(stored) + keys.filter { it != stored } else keys }
            .mapNotNull { key -> unique.firstOrNull { it.variantKey == key } }
        // The cap is applied after reordering, so a stored preferred variant is never cut.
        return ordered.take(5)
    }

    private fun probeTargetFor(server: ServerInfo, network: NetworkType): ProbeTarget? {
        val options = server.transports
        // On cellular the transports are sorted before the first supported one is chosen;
        // elsewhere the server's order decides.
        val transport = (if (network == NetworkType.CELLULAR) options.sortedWith(TransportComparator(3)) else options)
            .firstOrNull { ProbeTransports.supported.contains(it) } ?: return null
        val entry = ServerEntry(server.id, server.name, server.location, transport, server.premium, "", null, null, options)
        return ProbeTarget(entry, transport)
    }

    private fun profileVariants(profile: ServerProfile, network: NetworkType): List<ServerProfile> {
        val list = mutableListOf(profile)
        val config = profile.config
        // Unparseable entries are dropped. Example: "443, x,8443" gives [443, 8443].
        val ports = config.extras["port_options"]?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()
        if (config.protocol == VpnProtocol.VLESS) {
            var templates: List<String> = emptyList()
            val routeOptions = config.extras["route_options"]
            if (routeOptions != null && !routeOptions.isBlank()) {
                // Malformed route_options JSON is treated as absent, which leads to the
                // port_options fallback.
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
                        // Options with no port, port 0, or the profile's current port add nothing.
                        if (port > 0 && (profile.port == null || port != profile.port)) {
                            val sni = option.optString("sni").takeUnless { it.isBlank() }
                            val serviceName = option.optString("service_name").takeUnless { it.isBlank() }
                            val path = option.optString("path").takeUnless { it.isBlank() }
                            val text = VlessRouteRewriter.withRoute(port, config.configText, sni, serviceName, path)
                            // A rewrite that leaves the text unchanged would only duplicate the
                            // base profile.
                            if (text != config.configText) {
                                rewritten.add(text)
                            }
                        }
                    }
                    templates = rewritten.distinct()
                }
            }
            // port_options are used only when route_options produced no variant.
            if (templates.isEmpty()) {
                templates = ports.distinct()
                    .filter { profile.port == null || it != profile.port }
                    .map { VlessRouteRewriter.withRoute(it, config.configText, null, null, null) }
                    .filter { it != config.configText }
            }
            for (text in templates) {
                list.add(configRepo.buildProfile(config.copy(configText = text), profile.source))
            }
            // VLESS profiles never get MTU variants.
            return orderedVariants(list, network)
        }
        for (port in ports.filter { profile.port == null || it != profile.port }) {
            list.add(configRepo.buildProfile(config.copy(configText = rewriteEndpointPort(config.configText, port)), profile.source))
        }
        val mtus = config.extras["mtu_options"]?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList()
        for (mtu in mtus.filter { profile.mtu == null || it != profile.mtu }) {
            list.add(configRepo.buildProfile(config.copy(configText = rewriteMtu(config.configText, mtu)), profile.source))
        }
        return orderedVariants(list, network)
    }

    private fun protocolAllowed(protocol: String): Boolean {
        // aminyx needs both flags; every protocol must also pass the protocol lock.
        val aminyxAllowed = aminyxEnabled() && aminyxExplicit()
        return (ProtocolNames.normalize(protocol) != "aminyx" || aminyxAllowed) &&
            FeatureGate.isProtocolAllowed(protocolLock(), protocol)
    }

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
     * Unrecognised names fall back to WireGuard.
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

    private fun recordAttempt(profile: ServerProfile, result: ResultKind, detail: AttemptDetail?) {
        // The write runs on reportingScope, so the caller does not wait for it.
        reportingScope.launch {
            smartStore.recordAttempt(NetworkBucket.keyFor(carrierProvider.carrierName(), detail?.network), profile.config, result, detail)
        }
    }

    private fun recordConfigFetchFailure(serverId: String, protocol: String, error: Exception, elapsedMs: Long) {
        reportingScope.launch {
            diagLog.recordConfigFetchFailure(serverId, protocol, error, elapsedMs)
        }
    }

    private fun reportFailureIfRemote(profile: ServerProfile, result: ResultKind, network: NetworkType, detail: AttemptDetail? = null) {
        // Profiles from any other source record no cooldown, report or score.
        if (profile.source != ConfigSource.Network) return
        // 1 800 000 ms is a 30 min cooldown. The key matches the one written in fetchProfile, so
        // fetch and connect failures share it.
        smartStore.putCooldown(1_800_000L, "fail_${profile.config.serverId}_${protocolName(profile.config.protocol)}")
        val report: suspend () -> Unit = {
            diagLog.recordFailure(profile, result, detail)
        }
        if (profile.config.protocol == VpnProtocol.VkTurn && VkTurnNotifier.listener == null) {
            // At most 10 reports wait for a VK TURN listener; later ones are dropped.
            if (pendingVkFailures.size < 10) {
                pendingVkFailures.add(report)
            }
        } else {
            reportingScope.launch {
                report()
            }
        }
        // The cooldown and diagnostics above still apply, but a preferred aminyx attempt never
        // lowers the score or triggers a ban.
        if (aminyxPreferredAttempt && protocolName(profile.config.protocol) == "aminyx") return

        val carrier = carrierProvider.carrierName()
        val bucket = NetworkBucket.keyFor(carrier, network)
        val serverId = profile.config.serverId
        // Penalty per result kind, by declaration order of ResultKind.
        val penalty = when (result.ordinal) {
            // Reordering ResultKind swaps these penalties, and an eighth or later entry reaches
            // the else branch and throws.
            0 -> 100
            1 -> 0
            2, 3 -> 10
            4, 5 -> 20
            else -> throw NoWhenBranchMatchedException()
        }
        smartStore.recordResult(bucket, serverId, false, null, penalty, profile.tag, carrier)
        // Stats are read after recordResult, so the failure just recorded already counts toward
        // the ban thresholds.
        val current = smartStore.loadStats(bucket, serverId, null, 0)
        val stealthScore = current.score.toDouble()
        val col = SmartConnectStore.keyPrefix(bucket, serverId)
        // Fast ban: check consecutive_failures, successRate, and stealthScore thresholds
        val consecutiveFailures = smartStore.prefs.getInt(col + "consecutive_failures", 0)
        val successRate = current.successRate
        // Any one threshold is enough to ban: three consecutive failures, a success rate under 50
        // %, or a score under 20.
        val shouldBan = consecutiveFailures >= 3 ||
            (successRate != null && successRate < 50.0) ||
            stealthScore < 20.0
        if (shouldBan) {
            val now = System.currentTimeMillis()
            val banCountKey = col + "ban_count"
            val banCount = smartStore.prefs.getInt(banCountKey, 0)
            val previousBannedAt = smartStore.prefs.getLong("$col" + "last_ban_ms", 0L)
            // A ban within 24 h of the previous one escalates the count, otherwise it restarts at
            // 1. Example: bans at 10:00 and 20:00 give count 2, so the second ban uses
            // BanSchedule.minutes[1].
            val nextBanCount = if (previousBannedAt > 0L && now - previousBannedAt < 86_400_000L) banCount + 1 else 1
            // Counts beyond the table reuse its last entry. Example: minutes[0] = 15 gives 15 × 60
            // 000 = 900 000 ms.
            val banDurationMs = BanSchedule.minutes[(nextBanCount - 1).coerceIn(0, BanSchedule.minutes.size - 1)] * 60_000L
            smartStore.prefs.edit()
                .putLong(col + "banned_until_ms", now + banDurationMs)
                .putInt(banCountKey, nextBanCount)
                .putLong("$col" + "last_ban_ms", now)
                .apply()
            Log.w(TAG, "SMART_BAN bucket=$bucket server=$serverId for=${banDurationMs / 60_000}min")
        }
    }

    private fun reportSuccess(profile: ServerProfile, latencyMs: Int, detail: AttemptDetail? = null) {
        reportingScope.launch {
            val carrier = carrierProvider.carrierName()
            val bucket = NetworkBucket.keyFor(carrier, detail?.network)
            smartStore.recordResult(bucket, profile.config.serverId, true, null, latencyMs, profile.tag, carrier)
        }
    }

}
