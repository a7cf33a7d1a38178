/*
 * A VpnService running an Aminyx tunnel in the foreground: a connect intent posts the notification
 * and launches the start on an IO scope, startTunnel reads the config file, establishes the TUN
 * interface and hands its descriptor to the tunnel, and a disconnect intent or destruction
 * releases everything through releaseAminyxInterface. The companion publishes the live instance,
 * transportReady while a tunnel is up, and the last failed attempt number.
 */
package com.drarirel.app.vpn

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import app.vpn.releaseAminyxInterface
import app.vpn.startAminyxTunnelCoroutine
import app.vpn.tunnelWatchdogCoroutine
import java.io.File
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import net.aminyx.app.AminTunnel

/** The VPN service that owns the running Aminyx tunnel, started and stopped by AminyxRunner. */
class AminyxVpnService : VpnService() {
    /**
     * SupervisorJob keeps a failing watchdog or start coroutine from cancelling its siblings;
     * onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    @Volatile var tunnel: AminTunnel? = null
        internal set
    @Volatile internal var tunInterface: ParcelFileDescriptor? = null
    internal var watchdog: Job? = null

    /** Up from a started tunnel until it is released. */
    @Volatile var running = false
        internal set
    @Volatile var starting = false
        private set
    @Volatile var stopRequested = false
        private set

    companion object {
        private const val TAG = "AminyxVpnService"
        private const val NOTIFICATION_ID = 1004
        private const val ACTION_CONNECT = "com.drarirel.app.vpn.aminyx.CONNECT"
        private const val ACTION_DISCONNECT = "com.drarirel.app.vpn.aminyx.DISCONNECT"
        private const val EXTRA_SERVER_NAME = "com.drarirel.app.vpn.extra.SERVER_NAME"
        private const val EXTRA_ATTEMPT = "com.drarirel.app.vpn.extra.AMINYX_ATTEMPT"
        private const val CONFIG_PATH = "aminyx/config.json"

        /** The service while it exists. */
        @Volatile var live: AminyxVpnService? = null
            private set

        internal val _transportReady = MutableStateFlow(false)
        val transportReady = _transportReady.asStateFlow()

        private val _failedAttempt = MutableStateFlow(0L)
        /** The runner's attempt number of the last start that failed. */
        val failedAttempt = _failedAttempt.asStateFlow()
    }

    override fun onCreate() {
        super.onCreate()
        live = this
    }

    override fun onDestroy() {
        // Tunnel and interface are released before the scope is cancelled; an instance that never
        // reached running skips this.
        if (running) releaseAminyxInterface(this)
        serviceScope.cancel()
        // Identity check, so a newer instance already stored in live is not cleared.
        if (live === this) live = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand action=${intent?.action}")
        when (intent?.action) {
            ACTION_CONNECT -> {
                startTunnelForeground(NOTIFICATION_ID, tunnelNotification(this, intent.getStringExtra(EXTRA_SERVER_NAME), null))
                // Both flags are set before the launch, so starting reads true from here until
                // startTunnel's finally clears it.
                stopRequested = false
                starting = true
                // Without the extra the attempt is 0, the same value failedAttempt starts with.
                val attempt = intent.getLongExtra(EXTRA_ATTEMPT, 0L)
                serviceScope.launch { startAminyxTunnelCoroutine(this@AminyxVpnService, attempt) }
            }
            ACTION_DISCONNECT -> {
                stopRequested = true
                releaseAminyxInterface(this)
            }
            else -> stopSelf(startId)
        }
        // START_NOT_STICKY: if the system kills the service it is not restarted with a null
        // intent.
        return START_NOT_STICKY
    }

    /** Brings the tunnel up on the written config; a failure is published under [attempt]. */
    suspend fun startTunnel(attempt: Long) {
        try {
            val newTunnel = AminTunnel(File(filesDir, CONFIG_PATH).readText())
            val tun = Builder()
                .setSession("Aminyx")
                .addAddress(InetAddress.getByName("172.20.0.1"), 30)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .addDnsServer(InetAddress.getByName("1.1.1.1"))
                .addDisallowedApplication(packageName)
                .establish() ?: throw IllegalStateException("VPN permission not granted")
            tunInterface = tun
            newTunnel.start(tun.fileDescriptor)
            tunnel = newTunnel
            running = true
            // running and transportReady go up only after the tunnel has started on the
            // descriptor.
            _transportReady.value = true
            watchdog = serviceScope.launch { tunnelWatchdogCoroutine(this@AminyxVpnService) }
            Log.i(TAG, "Aminyx tunnel up (attempt $attempt)")
        } catch (e: Exception) {
            Log.e(TAG, "Aminyx tunnel start failed (attempt $attempt)", e)
            DrariRelService.reportError("aminyx: ${e.message ?: e.javaClass.simpleName}")
            // Not rethrown: callers learn of the failure by seeing failedAttempt equal their
            // attempt number.
            _failedAttempt.value = attempt
        } finally {
            starting = false
        }
    }
}
