/*
 * Runs AmneziaWG over a lazily made GoBackend: start parses the config, brings the tunnel up on
 * the IO dispatcher, then polls statistics every 500 ms for up to 8 s until a handshake fresh for
 * this start shows up. readStats turns the backend's peer statistics into a snapshot whose
 * freshness flag drives that wait; stop tears the tunnel down and resets the start time.
 */
package com.drarirel.app.vpn

import android.content.Context
import app.vpn.AmneziaWgBringUp
import app.vpn.AmneziaWgTeardown
import app.vpn.AmneziaWgTunnelListener
import app.vpn.ProtocolConfig
import app.vpn.ProtocolRunner
import app.vpn.TunnelStatsSnapshot
import app.vpn.VpnProtocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/**
 * WireGuard and AmneziaWG for the engine: parses the wg-quick text, brings the "awg0" tunnel up
 * on the AmneziaWG backend and waits for a fresh handshake.
 */
class AmneziaWgRunner : ProtocolRunner {

    override val protocol = VpnProtocol.AmneziaWG

    @JvmField
    val tunnel: Tunnel = AmneziaWgTunnelListener()

    @Volatile
    private var backend: GoBackend? = null

    @Volatile
    private var startedAtMs = 0L

    override suspend fun start(protocolConfig: ProtocolConfig, context: Context): Boolean {
        val config = protocolConfig.configText.byteInputStream().use { Config.parse(it) }
        // One backend is made on the first start and reused by later ones.
        val backend = backend ?: GoBackend(context.applicationContext).also { backend = it }
        // Taken before bring-up, so a handshake made during it counts as fresh.
        startedAtMs = System.currentTimeMillis()
        @Suppress("UNCHECKED_CAST")
        withContext(Dispatchers.IO, AmneziaWgBringUp(backend, this, config, null) as suspend CoroutineScope.() -> Unit)
        return waitForHandshake()
    }

    /** Lets the system pick the underlying network once the backend's VpnService runs. */
    fun clearAmneziaUnderlyingNetworks() = DrariRelService.clearAmneziaUnderlyingNetworks()

    /** True once the backend reports a handshake made since this start, within 8 s. */
    suspend fun waitForHandshake(): Boolean {
        val deadline = System.currentTimeMillis() + HANDSHAKE_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            if (readStats()?.hasRecentHandshake == true) return true
            delay(POLL_MS)
        }
        return false
    }

    override fun readStats(): TunnelStatsSnapshot? {
        val backend = backend ?: return null
        return try {
            val statistics = backend.getStatistics(tunnel)
            val latestHandshake = statistics.peers().mapNotNull { statistics.peer(it)?.latestHandshakeEpochMillis() }.maxOrNull() ?: 0L
            // Fresh means the newest handshake over all peers is no earlier than 1 s before this
            // start and at most 20 s old; e.g. start 100 000 ms, handshake 99 500, now 110 000
            // gives fresh. No handshake yields 0, which is never fresh after a start.
            val fresh = latestHandshake >= startedAtMs - 1_000L && System.currentTimeMillis() - latestHandshake <= 20_000L
            TunnelStatsSnapshot(statistics.totalRx(), statistics.totalTx(), fresh, if (fresh) "handshake ${(System.currentTimeMillis() - latestHandshake) / 1000}s ago" else "no handshake")
        } catch (e: Exception) {
            null
        }
    }

    override suspend fun stop() {
        @Suppress("UNCHECKED_CAST")
        withContext(Dispatchers.IO, AmneziaWgTeardown(backend, this, null) as suspend CoroutineScope.() -> Any?)
        // With startedAtMs back at 0, a later readStats counts any handshake from the last 20 s as
        // fresh.
        startedAtMs = 0L
    }

    private companion object {
        const val HANDSHAKE_TIMEOUT_MS = 8_000L
        const val POLL_MS = 500L
    }
}
