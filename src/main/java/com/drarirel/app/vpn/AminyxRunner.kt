package com.drarirel.app.vpn

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import app.vpn.ConnectionState
import app.vpn.ErrorReporter
import app.vpn.ProtocolConfig
import app.vpn.ProtocolRunner
import app.vpn.TunnelStatsSnapshot
import app.vpn.VpnProtocol
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import net.aminyx.app.AminTunnel

/**
 * Aminyx runner: writes the per-user Aminyx config and drives
 * AminyxVpnService, which owns the running tunnel.
 */
class AminyxRunner : ProtocolRunner {

    override val protocol = VpnProtocol.Aminyx

    @Volatile
    var isActive = false
        private set

    /**
     * Live counters straight from the running service's tunnel; null while no
     * tunnel is running.
     */
    override fun readStats(): TunnelStatsSnapshot? {
        // Null when there is no live service, no tunnel, or the tunnel is not running.
        val counts = AminyxVpnService.live
            ?.let { service -> service.tunnel?.takeIf { it.isRunning }?.let { tunnel: AminTunnel -> tunnel.bytesFromExit to tunnel.bytesToExit } }
            ?: return null
        val (received, sent) = counts
        // The tunnel counts as up only once bytes from the exit have been counted.
        return TunnelStatsSnapshot(
            received,
            sent,
            received > 0,
            if (received > 0) "aminyx session carrying traffic" else "aminyx session up, nothing received from the exit yet",
        )
    }

    /**
     * Start the Aminyx tunnel with the given config. protocolConfig.configText
     * holds the Aminyx JSON. Writes it to disk, starts the VPN service and waits
     * for its transport.
     */
    override suspend fun start(protocolConfig: ProtocolConfig, context: Context): Boolean {
        return try {
            // Sends a disconnect to the running tunnel before its config file is overwritten.
            if (isActive) stop(context)
            val cfgPath = File(context.filesDir, "aminyx/config.json")
            cfgPath.parentFile?.mkdirs()
            cfgPath.writeText(protocolConfig.configText.trim() + "\n", Charsets.UTF_8)
            val attempt = StartupState.nextAttempt()
            val serverName = protocolConfig.serverName

            val connectIntent = Intent(context, AminyxVpnService::class.java).apply {
                action = "com.drarirel.app.vpn.aminyx.CONNECT"
                if (!serverName.isNullOrBlank()) {
                    putExtra("com.drarirel.app.vpn.extra.SERVER_NAME", serverName)
                }
                if (attempt > 0) {
                    // Tags this attempt, so a failure reported for an older
                    // attempt is not taken for this one.
                    putExtra("com.drarirel.app.vpn.extra.AMINYX_ATTEMPT", attempt)
                }
            }
            ContextCompat.startForegroundService(context, connectIntent)

            // Poll the service until its transport is ready, this attempt
            // fails, or the wait runs out.
            val deadline = System.currentTimeMillis() + CONNECT_WAIT_MS
            // With a 15 000 ms budget and 250 ms sleeps, this polls at most about 60 times.
            while (System.currentTimeMillis() < deadline) {
                val ready = AminyxVpnService.transportReady.value
                val failedAttempt = AminyxVpnService.failedAttempt.value
                val serviceFailed = DrariRelService.connectionState.value == ConnectionState.Failed
                when (StartupState.of(ready, failedAttempt, attempt, serviceFailed)) {
                    StartupState.READY -> {
                        isActive = true
                        Log.i(TAG, "Aminyx transport ready")
                        return true
                    }
                    StartupState.FAILED -> {
                        Log.w(TAG, "Aminyx failed")
                        return false
                    }
                    StartupState.WAIT -> delay(POLL_INTERVAL_MS)
                }
            }
            Log.w(TAG, "Aminyx connect timed out waiting for the transport")
            DrariRelService.reportError("timeout waiting for transport")
            // Sends a disconnect on timeout so the service does not go on connecting after false
            // is returned.
            stop(context)
            false
        } catch (e: Exception) {
            // Rethrows only when this coroutine is itself cancelled. A CancellationException
            // raised while the coroutine is still active falls through and is reported as an
            // ordinary start failure.
            if (e is CancellationException) currentCoroutineContext().ensureActive()
            Log.e(TAG, "Aminyx start failed", e)
            DrariRelService.reportError("${e.javaClass.simpleName}: ${e.message}")
            ErrorReporter.report("aminyx_runner_fail", e)
            false
        }
    }

    /**
     * Mark the runner inactive.
     */
    override suspend fun stop() {
        isActive = false
    }

    /**
     * Mark the runner inactive and ask the Aminyx VPN service to disconnect.
     */
    suspend fun stop(context: Context) {
        isActive = false
        try {
            val intent = Intent(context, AminyxVpnService::class.java).apply {
                action = "com.drarirel.app.vpn.aminyx.DISCONNECT"
            }
            context.startService(intent)
        } catch (e: Exception) {
            Log.w(TAG, "Aminyx stop intent failed", e)
        }
    }

    private enum class StartupState {
        READY, FAILED, WAIT;

        companion object {
            /**
             * Lives in a companion object, so the attempt numbers are shared by every runner
             * instance and never repeat within the process.
             */
            private val attempts = AtomicLong(0L)

            fun nextAttempt(): Long = attempts.incrementAndGet()

            fun of(ready: Boolean, failedAttempt: Long, attempt: Long, serviceFailed: Boolean): StartupState = when {
                ready -> READY
                // Ready is checked first, so a ready transport wins even when a failure is
                // flagged. A failure counts only if it names this attempt's number; a stale
                // failure from an earlier attempt keeps the loop waiting.
                failedAttempt == attempt || serviceFailed -> FAILED
                else -> WAIT
            }
        }
    }

    companion object {
        private const val TAG = "AminyxRunner"

        private const val CONNECT_WAIT_MS = 15_000L

        private const val POLL_INTERVAL_MS = 250L
    }
}
