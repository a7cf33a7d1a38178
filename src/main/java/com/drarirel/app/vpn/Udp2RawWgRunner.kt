/*
 * Starts a udp2raw client process in fake-TCP mode that listens on a local UDP port and relays to
 * the remote. It waits for the client's first output line, then starts an AmneziaWgRunner with the
 * WireGuard config carried in the parameters. Stopping tears down WireGuard first and then the
 * process, and stats come from WireGuard alone.
 */
package com.drarirel.app.vpn

import android.content.Context
import android.util.Log
import app.vpn.ProtocolConfig
import app.vpn.ProtocolRunner
import app.vpn.TunnelStatsSnapshot
import app.vpn.Udp2RawParams
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nativebin.NativeExecutables

/**
 * WireGuard carried over a udp2raw fake-TCP client: the client relays the local UDP port to the
 * config's endpoint, and WireGuard is brought up against that port.
 */
class Udp2RawWgRunner : ProtocolRunner {
    private val wireGuard = AmneziaWgRunner()

    @Volatile private var client: Process? = null

    override suspend fun start(protocolConfig: ProtocolConfig, context: Context): Boolean {
        // A second start stops the earlier WireGuard and client before launching a new one.
        if (client != null) stop()
        // Config text that does not parse fails the start before any process is launched.
        val params = Udp2RawParams.of(protocolConfig.configText) ?: return false
        val command = listOf(
            File(context.applicationInfo.nativeLibraryDir, "libudp2raw.so").path,
            "-c", "-l", "127.0.0.1:${params.localPort}", "-r", params.remote, "--raw-mode", "faketcp",
        )
        val started = NativeExecutables.start(command)
        client = started
        // The client's first line says whether it is ready.
        val firstLine = withContext(Dispatchers.IO) { started.inputStream.bufferedReader().readLine() }
        if (firstLine?.contains("ready") != true) {
            Log.w(TAG, "udp2raw client not ready: $firstLine")
            stop()
            return false
        }
        // Only the config text is replaced; the server id, name, protocol and extra carry over.
        val tunneled = ProtocolConfig(protocolConfig.serverId, protocolConfig.serverName, params.wireGuardConfig, protocolConfig.protocol, protocolConfig.extra)
        return wireGuard.start(tunneled, context)
    }

    override suspend fun stop() {
        // WireGuard is stopped before the client it sends through is destroyed.
        wireGuard.stop()
        client?.destroy()
        client = null
    }

    override fun readStats(): TunnelStatsSnapshot? = wireGuard.readStats()

    private companion object {
        const val TAG = "Udp2RawWgRunner"
    }
}
