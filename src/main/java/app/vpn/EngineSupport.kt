package app.vpn

import kotlinx.coroutines.CancellationException

/** The user has not allowed the app to run a VPN. */
class VpnPermissionException(message: String) : Exception(message)

/** The system would not establish the VPN interface. */
class TunnelEstablishException(message: String) : Exception(message)

/**
 * Runs one attempt; cancellation and the two permission failures go through, any other exception
 * counts as a dead handshake.
 */
suspend fun runGuarded(block: suspend () -> ConnectionHealth): ConnectionHealth = try {
    block()
} catch (e: CancellationException) {
    throw e
} catch (e: VpnPermissionException) {
    throw e
} catch (e: TunnelEstablishException) {
    throw e
} catch (e: Exception) {
    ConnectionHealth.DeadHandshake
}

/** Canonical protocol names, as the catalog and the runners use them. */
object ProtocolNames {
    fun normalize(name: String): String = name.trim().lowercase()
}

/** The servers the engine would pick next, kept for diagnostics. */
data class RouteDecision(val selectedNetwork: String, val carrier: String?, val candidates: List<RouteCandidate>, val explored: Boolean)

data class RouteCandidate(val serverId: String, val score: Double, val stability: Double)
