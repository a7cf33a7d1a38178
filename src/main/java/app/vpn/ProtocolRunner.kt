package app.vpn

import android.content.Context

/**
 * Start, stop and stats operations for one tunnel protocol.
 */
interface ProtocolRunner {
    fun readStats(): TunnelStatsSnapshot?

    suspend fun start(protocolConfig: ProtocolConfig, context: Context): Boolean

    suspend fun stop()

    /** The protocol this runner carries, where the runner names it. */
    val protocol: VpnProtocol? get() = null
}
