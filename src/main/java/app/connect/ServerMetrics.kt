package app.connect

import app.vpn.ConnectionHealth
import app.vpn.NetworkType
import app.vpn.ProtocolConfig
import com.drarirel.app.diagnostics.DiagnosticsCollector

/**
 * What the engine ranks servers by. [score] runs from 0 to 100: half success rate, 30 % latency
 * (faster is better, 1 s and more counts as nothing), 20 % average health; unknown parts count as
 * neutral.
 */
data class ServerMetrics(
    val successRate: Double?,
    val latencyMs: Int?,
    val avgHealth: Double?,
    val recentSuccesses: Int,
) {
    val score: Double
        get() {
            val success = successRate ?: NEUTRAL_SCORE
            val latency = latencyMs?.let { 100.0 * (1.0 - it.coerceIn(0, 1000) / 1000.0) } ?: NEUTRAL_SCORE
            val health = avgHealth?.coerceIn(0.0, 100.0) ?: NEUTRAL_SCORE
            return (0.5 * success + 0.3 * latency + 0.2 * health).coerceIn(0.0, 100.0)
        }

    companion object {
        const val NEUTRAL_SCORE = 50.0
    }
}

/** Success share in percent, or null until five results make it meaningful (fewer failures are judged by their streak). */
val ServerStats.successRate: Double?
    get() = (successCount + failureCount).takeIf { it >= 5 }?.let { successCount * 100.0 / it }

/** The same 0..100 score the engine ranks by, from the stored statistics alone. */
val ServerStats.score: Int
    get() = ServerMetrics(successRate, avgConnectMs, avgHealth, recentSuccesses).score.toInt()

/** Metrics of one server in one bucket: measured latency first, then the average connect time, then the catalog's. */
fun SmartConnectStore.metrics(bucket: String, serverId: String, latencyMs: Int?, fallbackLatency: Int?): ServerMetrics {
    val recent = countRecentSuccesses(System.currentTimeMillis(), bucket, serverId)
    val stats = loadStats(bucket, serverId, null, recent)
    return ServerMetrics(stats.successRate, latencyMs ?: stats.avgConnectMs ?: fallbackLatency, stats.avgHealth, recent)
}

/** Keeps the verdict of the server's latest attempt in the bucket. */
fun SmartConnectStore.recordAttempt(bucket: String, config: ProtocolConfig, result: ConnectionHealth, detail: DiagnosticsCollector.Params?) {
    prefs.edit().putString(SmartConnectStore.statsPrefix(bucket, config.serverId) + "last_health", result.name).apply()
}

/** Remembers the profile that connected on this network, as loadServer reads it back. */
fun SmartConnectStore.saveServer(network: NetworkType, profile: ServerProfile, connectMs: Long) {
    val prefix = SmartConnectStore.lastPrefix(network)
    prefs.edit()
        .putString(prefix + "server_id", profile.config.serverId)
        .putString(prefix + "protocol", profile.config.protocol.name.lowercase())
        .putLong(prefix + "timestamp", System.currentTimeMillis())
        .putString(prefix + "server_name", profile.config.serverName)
        .putInt(prefix + "connect_time", connectMs.toInt())
        .putString(prefix + "profile_id", profile.name)
        .putString(prefix + "transport", profile.transport)
        .putInt(prefix + "port", profile.port ?: 0)
        .putInt(prefix + "mtu", profile.mtu ?: 0)
        .putString(prefix + "peer", profile.host)
        .putString(prefix + "source", profile.source.name)
        .apply()
}
