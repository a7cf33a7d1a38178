/*
 * Runs a Hysteria2 tunnel by writing a JSON client config to a file, then driving XrayVpnService
 * with connect and disconnect intents and polling shared service state. start writes the config,
 * launches the foreground service and polls until XrayVpnService.transportReady turns true or
 * DrariRelService reports Failed. transportActive records a successful start and stop clears it.
 * stop needs the appContext saved by start, so a stop before any start only clears the flag.
 * readStats joins both flags with Tun2SocksEngine counters.
 */
package app.vpn

import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import com.drarirel.app.vpn.DrariRelService
import com.drarirel.app.vpn.Tun2SocksEngine
import com.drarirel.app.vpn.XrayVpnService
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Runs Hysteria2 through [XrayVpnService]: writes the client config, starts the service
 * and waits until its transport is ready.
 */
class Hysteria2Runner : ProtocolRunner {
    @Volatile private var appContext: Context? = null
    @Volatile private var transportActive = false

    override suspend fun start(config: ProtocolConfig, context: Context): Boolean {
        return try {
            appContext = context.applicationContext
            // A second start tears down a running transport before writing the new config.
            if (transportActive) {
                stop()
            }

            val configFile = File(context.filesDir, "tuic/client.json")
            configFile.parentFile?.mkdirs()
            // Text that starts with "{" after trimming is written as is; anything else goes
            // through SmartStore.decrypt first.
            val normalized = config.configText.trim().let { raw ->
                if (raw.startsWith("{")) raw else SmartStore.decrypt(raw) { it }
            }
            configFile.writeText(normalized)

            val intent = XrayVpnService.createConnectIntent(context, config.serverName)
            ContextCompat.startForegroundService(context, intent)

            // With a 300 ms pause per round, the 15-second deadline allows about 50 checks;
            // readiness is checked before Failed, so readiness wins when both hold in one round.
            val deadline = System.currentTimeMillis() + 15_000L
            while (System.currentTimeMillis() < deadline) {
                if (XrayVpnService.transportReady.value) {
                    transportActive = true
                    Log.i(TAG, "Hysteria2 transport ready")
                    return true
                }
                if (DrariRelService.connectionState.value == ConnectionState.Failed) {
                    Log.w(TAG, "Hysteria2 failed")
                    return false
                }
                delay(300L)
            }
            Log.w(TAG, "Hysteria2 connect timed out waiting for state")
            stop()
            false
        } catch (e: Exception) {
            // A cancelled caller gets its cancellation back; it stops the runner itself.
            if (e is CancellationException) currentCoroutineContext().ensureActive()
            Log.e(TAG, "Hysteria2 start failed", e)
            ErrorReporter.report("hysteria2_runner_fail", e)
            false
        }
    }

    /**
     * The flag is cleared before the null check, so readStats reports inactive even when no
     * context was saved; a sent disconnect is followed by a 500 ms wait.
     */
    override suspend fun stop() {
        transportActive = false
        val ctx = appContext ?: return
        try {
            ctx.startService(XrayVpnService.createDisconnectIntent(ctx))
            delay(500L)
        } catch (e: Exception) {
            Log.w(TAG, "Hysteria2 stop failed", e)
        }
    }

    override fun readStats(): TunnelStatsSnapshot? {
        val stats = Tun2SocksEngine.getStats() ?: return null
        // Fewer than two counters gives null rather than a partial snapshot; index 1 is taken as
        // received bytes and index 0 as sent.
        if (stats.size < 2) return null
        val rx = stats[1]
        val tx = stats[0]
        // A transport that drops after start shows unhealthy while the label still reads ready,
        // since the label checks only transportActive.
        val healthy = transportActive && XrayVpnService.transportReady.value
        return TunnelStatsSnapshot(
            rx,
            tx,
            healthy,
            if (transportActive) "hysteria2 transport ready" else "hysteria2 inactive",
        )
    }

    private companion object {
        const val TAG = "Hysteria2Runner"
    }
}
