/*
 * Starts VLESS by writing a client config to tuic/client.json and starting XrayVpnService in the
 * foreground with a connect intent. It then polls every 300 ms for up to 15 s. The start succeeds
 * once the service's transportReady flow is true and fails early when the shared connection state
 * turns Failed; on timeout it reports an error and sends a disconnect. The active flag it keeps
 * also gates readStats, which takes byte counts from Tun2SocksEngine.
 */
package com.drarirel.app.vpn

import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import app.vpn.ConnectionState
import app.vpn.ErrorReporter
import app.vpn.ProtocolConfig
import app.vpn.ProtocolRunner
import app.vpn.TunnelStatsSnapshot
import app.vpn.buildClientConfig
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * VLESS through [XrayVpnService]: writes the client config for the vless:// link, starts the
 * service and waits until its transport is ready, as the TUIC and Hysteria2 runners do.
 */
class VlessRunner : ProtocolRunner {
    /**
     * Set only after the transport is seen ready; both stop overloads clear it.
     */
    @Volatile private var active = false

    override suspend fun start(protocolConfig: ProtocolConfig, context: Context): Boolean {
        return try {
            // A start while active first sends a disconnect and waits half a second.
            if (active) stop(context)
            val configFile = File(context.filesDir, "tuic/client.json")
            configFile.parentFile?.mkdirs()
            val text = protocolConfig.configText.trim()
            // Text that already starts with "{" is written unchanged as the config; any other text
            // goes through buildClientConfig with an empty block.
            configFile.writeText(if (text.startsWith("{")) text else buildClientConfig(text) { })
            // The file is written before the intent is sent, because the service reads it while
            // connecting.
            ContextCompat.startForegroundService(context, XrayVpnService.createConnectIntent(context, protocolConfig.serverName))

            val deadline = System.currentTimeMillis() + CONNECT_WAIT_MS
            while (System.currentTimeMillis() < deadline) {
                if (XrayVpnService.transportReady.value) {
                    active = true
                    Log.i(TAG, "VLESS transport ready")
                    return true
                }
                // The service's fail publishes Failed, so a config without a server or an exited
                // core ends this wait before the timeout.
                if (DrariRelService.connectionState.value == ConnectionState.Failed) {
                    Log.w(TAG, "VLESS failed")
                    return false
                }
                delay(POLL_MS)
            }
            Log.w(TAG, "VLESS connect timed out waiting for the transport")
            DrariRelService.reportError("timeout waiting for transport")
            stop(context)
            false
        } catch (e: Exception) {
            // The caught type is also what coroutine cancellation throws. ensureActive rethrows
            // only when this coroutine is cancelled; any other such exception is treated as an
            // ordinary failure.
            if (e is CancellationException) currentCoroutineContext().ensureActive()
            Log.e(TAG, "VLESS start failed", e)
            DrariRelService.reportError("${e.javaClass.simpleName}: ${e.message}")
            ErrorReporter.report("vless_runner_fail", e)
            false
        }
    }

    /** Marks the runner inactive; the engine stops VLESS through [stop] with a context. */
    override suspend fun stop() {
        active = false
    }

    /** Marks the runner inactive and tells the service to disconnect. */
    suspend fun stop(context: Context) {
        active = false
        try {
            context.startService(XrayVpnService.createDisconnectIntent(context))
            // Waits 500 ms after sending the intent; an exception while sending is only logged.
            delay(500)
        } catch (e: Exception) {
            Log.w(TAG, "VLESS stop failed", e)
        }
    }

    override fun readStats(): TunnelStatsSnapshot? {
        val stats = Tun2SocksEngine.getStats() ?: return null
        // Fewer than two counters give no reading.
        if (stats.size < 2) return null
        // [0] is sent and [1] received.
        val ready = active && XrayVpnService.transportReady.value
        // The snapshot takes received bytes first, then sent. Its ready flag needs both the
        // runner's flag and the service's, so a runner cleared by stop() reads not ready even
        // while the service is up.
        return TunnelStatsSnapshot(stats[1], stats[0], ready, if (active) "vless transport ready" else "vless inactive")
    }

    private companion object {
        const val TAG = "VlessRunner"
        const val CONNECT_WAIT_MS = 15_000L
        const val POLL_MS = 300L
    }
}
