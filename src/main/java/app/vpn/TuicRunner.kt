/*
 * Starts and stops a TUIC tunnel by writing a client config file and driving the VPN service
 * through connect and disconnect intents. start writes the config and launches the foreground
 * service. It then polls shared service state every 300 ms for up to 15 seconds, until the
 * transport is ready or the connection fails. The active flag is set only on success and gates
 * what readStats reports. appContext is kept so that stop can send the disconnect later, and stop
 * does nothing beyond clearing active if start never ran.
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

class TuicRunner : ProtocolRunner {
    @Volatile private var appContext: Context? = null
    @Volatile private var active = false

    override suspend fun start(config: ProtocolConfig, context: Context): Boolean {
        return try {
            appContext = context.applicationContext
            // Tears down a previous session before writing a new config.
            if (active) stop()

            // Write the TUIC client config; a plain URI is turned into a JSON config first.
            val clientFile = File(context.filesDir, "tuic/client.json")
            clientFile.parentFile?.mkdirs()
            val normalized = config.configText.trim()
            // Text starting with a brace is taken as ready JSON; anything else goes to
            // buildClientConfig with warn logging.
            val clientJson = if (normalized.startsWith("{")) {
                normalized
            } else {
                buildClientConfig(normalized, logLevel = "warn") { }
            }
            clientFile.writeText(clientJson)

            val intent = XrayVpnService.createConnectIntent(context, config.serverName)
            ContextCompat.startForegroundService(context, intent)

            // Wait until the transport is ready, the connection fails or the time runs out.
            val waitStart = System.currentTimeMillis()
            val waitLimit = 15_000L
            while (System.currentTimeMillis() - waitStart < waitLimit) {
                if (XrayVpnService.transportReady.value) {
                    active = true
                    Log.i(TAG, "TUIC transport ready")
                    return true
                }
                // Failed ends the wait early without calling stop.
                if (DrariRelService.connectionState.value == ConnectionState.Failed) {
                    Log.w(TAG, "TUIC failed")
                    return false
                }
                delay(300)
            }

            Log.w(TAG, "TUIC connect timed out waiting for state")
            DrariRelService.reportError("timeout waiting for transport")
            stop()
            false
        } catch (e: Exception) {
            // Rethrows if this coroutine was cancelled; otherwise the exception is handled like
            // any other failure.
            if (e is CancellationException) currentCoroutineContext().ensureActive()
            Log.e(TAG, "TUIC start failed", e)
            DrariRelService.reportError("${e.javaClass.simpleName}: ${e.message}")
            ErrorReporter.report("tuic_runner_fail", e)
            false
        }
    }

    override suspend fun stop() {
        active = false
        val ctx = appContext ?: return
        try {
            ctx.startService(XrayVpnService.createDisconnectIntent(ctx))
            delay(500)
        } catch (e: Exception) {
            Log.w(TAG, "TUIC stop failed", e)
        }
    }

    override fun readStats(): TunnelStatsSnapshot? {
        val stats = Tun2SocksEngine.getStats() ?: return null
        val rx = if (stats.size > 1) stats[1] else return null
        val tx = if (stats.size > 0) stats[0] else return null
        // Readiness is reported only while active, so a stale service flag reads false after stop.
        val ready = if (active) XrayVpnService.transportReady.value else false
        return TunnelStatsSnapshot(
            rx,
            tx,
            ready,
            if (active) "tuic transport ready" else "tuic inactive"
        )
    }

    private companion object {
        const val TAG = "TuicRunner"
    }
}
