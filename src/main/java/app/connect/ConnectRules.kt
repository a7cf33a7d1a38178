package app.connect

import app.vpn.ProtocolNames

/** Whether the account's protocol lock (null or blank: none) lets [protocol] be used. */
object FeatureGate {
    fun isProtocolAllowed(lock: String?, protocol: String): Boolean =
        lock.isNullOrBlank() || ProtocolNames.normalize(lock) == ProtocolNames.normalize(protocol)
}

/** Orders transports for a lossy network: TCP-like ones first; the first [topRank] of the list keep their rank. */
class TransportComparator(private val topRank: Int) : Comparator<String> {
    override fun compare(a: String, b: String): Int = rank(a) - rank(b)

    private fun rank(transport: String): Int =
        PREFERENCE.indexOf(transport.lowercase()).takeIf { it in 0 until topRank } ?: topRank

    private companion object {
        val PREFERENCE = listOf("tcp", "ws", "grpc", "xhttp", "udp")
    }
}

/** Ban lengths in minutes; the n-th ban within a day uses the n-th entry, and later ones the last. */
object BanSchedule {
    val minutes = listOf(15, 60, 240, 1440)
}

/** The requested server first, then the others in their order. */
fun pickPreferred(requestedId: String, servers: List<ServerEntry>): List<ServerEntry> {
    val (picked, rest) = servers.partition { it.id.equals(requestedId, ignoreCase = true) }
    return picked + rest
}

/** Best score first; a server without metrics counts as neutral. */
fun rankByMetrics(servers: List<ServerEntry>, metrics: Map<String, ServerMetrics>): List<ServerEntry> =
    servers.sortedByDescending { metrics[it.id]?.score ?: ServerMetrics.NEUTRAL_SCORE }
