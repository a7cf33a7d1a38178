package com.drarirel.app.vpn

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.Process
import android.util.Log
import app.vpn.ConnectionState
import app.vpn.NotificationUpdater
import app.vpn.OrphanedXrayCleaner
import app.vpn.TrafficStatsReporter
import app.vpn.TunnelStateSource
import app.vpn.XrayLogReader
import app.vpn.XrayRemote
import app.vpn.XrayVpnIntents
import app.vpn.disconnectAndReconnectCoroutine
import app.vpn.disconnectXrayCoroutine
import app.vpn.reconnectXray
import app.vpn.restartXrayCoroutine
import java.io.File
import java.util.concurrent.CancellationException
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import nativebin.NativeExecutables
import org.json.JSONObject

/**
 * The VPN service behind the VLESS, Hysteria2 and TUIC runners: runs the proxy core named by the
 * connect intent on the client config the runner wrote, and carries the TUN interface to the
 * core's SOCKS inbound through [Tun2SocksEngine].
 */
class XrayVpnService : VpnService() {
    internal val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Set while a connect runs; the connect path clears it on every outcome. */
    @Volatile var connectInProgress = false

    /** True from a finished connect until disconnect. */
    @Volatile var running = false
        private set

    @Volatile private var serverName: String? = null
    @Volatile private var socksBinary = "libsingbox.so"
    @Volatile private var connectedSince: Long? = null
    @Volatile private var coreStarted = false
    private var tun: ParcelFileDescriptor? = null
    private var tickers: Job? = null

    /** The Xray transport as the health monitor reads it. */
    companion object : TunnelStateSource {
        private const val TAG = "XrayVpnService"
        private const val NOTIFICATION_ID = 1003
        private const val ACTION_CONNECT = "com.drarirel.app.vpn.xray.CONNECT"
        private const val ACTION_DISCONNECT = "com.drarirel.app.vpn.xray.DISCONNECT"
        private const val EXTRA_SERVER_NAME = "com.drarirel.app.vpn.extra.SERVER_NAME"
        private const val EXTRA_SOCKS_BINARY = "com.drarirel.app.vpn.extra.SOCKS_BINARY"
        private const val EXTRA_SOCKS_PORT = "com.drarirel.app.vpn.extra.SOCKS_PORT"
        /** Where the runners write the client config. */
        private const val CONFIG_PATH = "tuic/client.json"
        private const val MTU = 1500

        private val _transportReady = MutableStateFlow(false)
        /** True while the core is up and the interface is carried to it. */
        val transportReady = _transportReady.asStateFlow()

        @Volatile override var socksPort = 10810
            private set
        @Volatile private var core: java.lang.Process? = null
        /** True while a connect replaces a transport that was up, until it ends. */
        @Volatile private var reestablishing = false

        override val isTunnelActive get() = _transportReady.value || reestablishing

        override val isTransportHalted get() = _transportReady.value && core?.isAlive == false

        override val isTransportStale get() = reestablishing

        fun createConnectIntent(context: Context, serverName: String?): Intent = XrayVpnIntents.createConnectIntent(context, serverName)

        fun createDisconnectIntent(context: Context): Intent = XrayVpnIntents.createDisconnectIntent(context)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand action=${intent?.action}")
        when (intent?.action) {
            ACTION_CONNECT -> {
                serverName = intent.getStringExtra(EXTRA_SERVER_NAME)
                socksBinary = intent.getStringExtra(EXTRA_SOCKS_BINARY) ?: socksBinary
                socksPort = intent.getIntExtra(EXTRA_SOCKS_PORT, socksPort)
                startTunnelForeground(NOTIFICATION_ID, tunnelNotification(this, serverName, null))
                // A connect while one runs or is up replaces it without publishing Disconnected.
                if (connectInProgress || running) {
                    if (running) reestablishing = true
                    serviceScope.launch { disconnectAndReconnectCoroutine(this@XrayVpnService, startId) }
                } else {
                    reconnectXray(this, startId)
                }
            }
            ACTION_DISCONNECT -> serviceScope.launch { disconnectXrayCoroutine(this@XrayVpnService, startId) }
            // No intent: the system restarted the service after the process died; nothing to resume.
            else -> serviceScope.launch { restartXrayCoroutine(this@XrayVpnService, startId) }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        disconnect(updateState = running)
        serviceScope.cancel()
        super.onDestroy()
    }

    /** Starts the core and the interface; false after [fail], which every failed start calls. */
    suspend fun connect(): Boolean {
        return try {
            startTransport()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            disconnect(updateState = false)
            fail("${e.javaClass.simpleName}: ${e.message}")
            false
        }
    }

    private suspend fun startTransport(): Boolean {
        val configFile = File(filesDir, CONFIG_PATH)
        val outbound = JSONObject(configFile.readText()).getJSONArray("outbounds").getJSONObject(0)
        val remote = XrayRemote(outbound.optString("server"), outbound.optInt("server_port"))
        if (remote.address.isEmpty() || remote.port !in 1..65535) {
            fail("Config has no server")
            return false
        }
        DrariRelService.updateState(ConnectionState.Connecting)
        Log.i(TAG, "Connecting to $remote with $socksBinary")
        // A core left over from a killed process would still hold the SOCKS port.
        OrphanedXrayCleaner.killOrphans(OrphanedXrayCleaner.findOrphanPids(OrphanedXrayCleaner.procDir, socksBinary, Process.myPid(), null))

        // The app itself, and so the core, stays outside the tunnel.
        val tun = Builder()
            .setSession(serverName ?: remote.address)
            .setMtu(MTU)
            .addAddress(InetAddress.getByName("172.19.0.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName("1.1.1.1"))
            .addDisallowedApplication(packageName)
            .establish()
        if (tun == null) {
            fail("VPN permission not granted")
            return false
        }
        this.tun = tun
        val command = listOf(File(applicationInfo.nativeLibraryDir, socksBinary).path, "run", "-c", configFile.path)
        val core = NativeExecutables.start(command)
        Companion.core = core
        @Suppress("UNCHECKED_CAST")
        serviceScope.launch(block = XrayLogReader(core, this, null) as suspend CoroutineScope.() -> Unit)
        // The caller's timeout bounds this wait.
        while (!coreStarted) {
            if (!core.isAlive) {
                disconnect(updateState = false)
                fail("$socksBinary exited with ${core.exitValue()}")
                return false
            }
            delay(100)
        }
        Tun2SocksEngine.start(tun, socksPort, MTU)
        running = true
        connectedSince = System.currentTimeMillis()
        _transportReady.value = true
        reestablishing = false
        updateForegroundNotification()
        tickers = serviceScope.launch {
            launch { NotificationUpdater(this@XrayVpnService).run() }
            TrafficStatsReporter(this@XrayVpnService).run()
        }
        Log.i(TAG, "Transport ready via $socksBinary on 127.0.0.1:$socksPort")
        return true
    }

    /** Publishes a failed connect: the error for the engine and the Failed state for the runner. */
    fun fail(message: String) {
        Log.e(TAG, message)
        _transportReady.value = false
        reestablishing = false
        DrariRelService.reportError(message)
        DrariRelService.updateState(ConnectionState.Failed)
    }

    /** Stops the core and releases the interface; can be called repeatedly. */
    fun disconnect(updateState: Boolean = true) {
        Log.i(TAG, "Disconnect: running=$running updateState=$updateState")
        _transportReady.value = false
        running = false
        tickers?.cancel()
        tickers = null
        Tun2SocksEngine.stop()
        core?.destroy()
        core = null
        coreStarted = false
        try {
            tun?.close()
        } catch (e: Exception) {
            Log.w(TAG, "Interface close failed", e)
        }
        tun = null
        connectedSince = null
        if (updateState) {
            reestablishing = false
            DrariRelService.updateState(ConnectionState.Disconnected)
        }
    }

    /** One output line of the core; its "started" line means the inbound is serving. */
    fun logXrayLine(line: String) {
        Log.i(TAG, "[$socksBinary] $line")
        if (line.contains("started")) coreStarted = true
    }

    fun updateForegroundNotification() {
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, tunnelNotification(this, serverName, connectedSince))
    }
}
