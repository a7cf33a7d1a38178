/*
 * Runs a foreground Android service that brings up an AmneziaWG or WireGuard tunnel from a config
 * file in app storage, and reports progress through companion-level state flows that the UI reads
 * without binding. A connect command calls connectWithTimeout on an IO scope, which wraps connect.
 * connect reads and checks the config, raises the tunnel through GoBackend, then polls peer
 * statistics until it sees a handshake newer than the tunnel start. Disconnect and reconnect-stop
 * commands go through disconnect, which lowers the tunnel, cancels both tickers and clears the
 * session flows. The volatile flags tunnelActive, disconnectRequested and connectInProgress are
 * shared between the main thread and coroutines, and decide whether a connect starts, how it ends
 * and whether the loops keep running.
 */
package com.drarirel.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import app.vpn.AmneziaConfigKeys
import app.vpn.AmneziaWgTunnelListener
import app.vpn.ConnectionState
import app.vpn.DebugInfo
import app.vpn.ErrorReporter
import app.vpn.VpnProtocol
import app.vpn.VpnServiceEntryPoint
import com.drarirel.app.MainActivity
import com.drarirel.app.R
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

class DrariRelService : Service() {
    /**
     * Child coroutines run on IO under a SupervisorJob, so one failing snapshot or ticker does not
     * cancel the others; onDestroy cancels the whole scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val amneziaTunnel = AmneziaWgTunnelListener()
    private lateinit var amneziaBackend: GoBackend
    /**
     * True only from a successful setState UP until disconnect runs; the handshake wait, both
     * tickers, the stats snapshots and the notification text all read it.
     */
    @Volatile internal var tunnelActive = false
    /**
     * Set by a disconnect command and by onDestroy, and cleared only when a new connect starts; it
     * makes an in-flight connect end as Disconnected instead of Failed, and it ends the ticker
     * loops.
     */
    @Volatile private var disconnectRequested = false
    /**
     * Blocks a second connect command while the first is still running; it is cleared when that
     * coroutine finishes.
     */
    @Volatile private var connectInProgress = false

    @Volatile private var activeProtocol: VpnProtocol? = null
    @Volatile private var activeServerName: String? = null
    /**
     * Wall-clock time taken just before the tunnel goes up, and 0 when there is no tunnel;
     * handshakes older than this, less the skew tolerance, do not count, and 0 forces connected to
     * false.
     */
    @Volatile private var tunnelStartedAtEpochMs = 0L

    private var notificationTickerJob: Job? = null
    private var trafficStatsJob: Job? = null
    /**
     * Last text posted, so updateForegroundNotification can skip notify calls that would change
     * nothing.
     */
    private var lastNotificationText: String? = null

    companion object {
        private const val TAG = "DrariRelService"
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "somon_vpn_status"
        private const val TUNNEL_NAME = "awg0"
        private const val DEV_CONFIG_PATH = "wg/somon.conf"

        const val ACTION_CONNECT = "com.drarirel.app.vpn.action.CONNECT"
        const val ACTION_DISCONNECT = "com.drarirel.app.vpn.action.DISCONNECT"
        const val ACTION_RECONNECT_STOP = "com.drarirel.app.vpn.action.RECONNECT_STOP"
        const val EXTRA_SERVER_NAME = "com.drarirel.app.vpn.extra.SERVER_NAME"

        /**
         * The flows live in the companion so they outlast any single service instance and can be
         * observed directly, since the service cannot be bound.
         */
        private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
        val connectionState = _connectionState.asStateFlow()

        @JvmField
        internal val _debugInfo = MutableStateFlow(DebugInfo())
        val debugInfo = _debugInfo.asStateFlow()
        
        internal val selectedProtocol = MutableStateFlow(VpnProtocol.WireGuard)
        val protocol = selectedProtocol.asStateFlow()

        private val _connectedSinceEpochMs = MutableStateFlow<Long?>(null)
        val connectedSinceEpochMs = _connectedSinceEpochMs.asStateFlow()

        private val _connectedServerName = MutableStateFlow<String?>(null)
        val connectedServerName = _connectedServerName.asStateFlow()

        private const val CONNECT_TIMEOUT_MS = 12_000L
        /**
         * With an 8 s wait and an 800 ms poll, the handshake check reads statistics once at once
         * and then about ten more times before giving up.
         */
        private const val HANDSHAKE_TIMEOUT_MS = 8_000L
        private const val HANDSHAKE_CLOCK_SKEW_TOLERANCE_MS = 1_000L
        private const val HANDSHAKE_POLL_INTERVAL_MS = 800L
        /**
         * A handshake older than 20 s counts as stale even if it happened after the tunnel
         * started.
         */
        private const val RECENT_HANDSHAKE_MAX_AGE_SEC = 20L
        private const val NOTIFICATION_UPDATE_INTERVAL_MS = 60_000L

        private val _rxBytes = MutableStateFlow(0L)
        internal val rxBytes = _rxBytes.asStateFlow()
        private val _txBytes = MutableStateFlow(0L)
        internal val txBytes = _txBytes.asStateFlow()

        @Volatile
        var engineError: String? = null

        /** The one setter of the service-wide connection state. */
        @JvmStatic
        fun updateState(state: ConnectionState) {
            _connectionState.value = state
        }

        /** A runner's failure text: kept for the engine's diagnostics and shown as the error. */
        fun reportError(message: String) {
            engineError = message
            _debugInfo.value = _debugInfo.value.copy(error = message)
        }

        /**
         * Replaces the counters with the given totals; it does not add to them.
         */
        fun updateTraffic(downloadBytes: Long, uploadBytes: Long) {
            _rxBytes.value = downloadBytes
            _txBytes.value = uploadBytes
        }

        // GoBackend keeps its VpnService in a private static future; reach it by reflection.
        internal fun clearAmneziaUnderlyingNetworks() {
            // Below Android Q it returns without doing anything. Otherwise it reads GoBackend's
            // static vpnService field and waits up to 2 s on that future. Any failure, including a
            // timeout or a missing field, is only logged, so connect carries on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
            try {
                val vpnServiceField = GoBackend::class.java.getDeclaredField("vpnService")
                vpnServiceField.isAccessible = true
                val serviceFuture = vpnServiceField.get(null)
                val awaitMethod = serviceFuture.javaClass.getDeclaredMethod("get", Long::class.java, TimeUnit::class.java)
                awaitMethod.isAccessible = true
                val vpnService = awaitMethod.invoke(serviceFuture, 2L, TimeUnit.SECONDS) as VpnService
                // Null here means the VPN follows the system's default network, not a fixed list.
                vpnService.setUnderlyingNetworks(null)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to clear underlying networks", e)
            }
        }

        /** Forgets the ended session: its start, server, counters and engine error. */
        fun resetSession() {
            _connectedSinceEpochMs.value = null
            _connectedServerName.value = null
            _rxBytes.value = 0L
            _txBytes.value = 0L
            engineError = null
            // Unlike disconnect, this touches neither the tunnel nor the connection state flow.
            _debugInfo.value = _debugInfo.value.copy(connected = false, connecting = false, state = "stopped")
        }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(wrapContext(base))
    }

    /**
     * The service cannot be bound; callers use start intents and the companion flows.
     */
    override fun onBind(intent: Intent?): Nothing? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        // The backend exists only after onCreate, which is why disconnect checks isInitialized.
        amneziaBackend = GoBackend(this)
        EntryPointAccessors.fromApplication(
            applicationContext.applicationContext,
            VpnServiceEntryPoint::class.java,
        ).preferences()
    }

    override fun onDestroy() {
        // Taken before disconnectRequested is forced true. A service destroyed with no tunnel and
        // no stop request leaves the state as it was, so a Failed result is not overwritten with
        // Disconnected.
        val shouldNotifyStop = tunnelActive || disconnectRequested
        disconnectRequested = true
        disconnect(updateState = shouldNotifyStop)
        // The scope is cancelled only after the tunnel is down and the tickers are stopped.
        serviceScope.cancel()
        connectInProgress = false
        super.onDestroy()
    }

    /**
     * Swiping the app's task away does not stop the service, so the tunnel outlives the UI.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.i(TAG, "onTaskRemoved: keeping VPN foreground service alive")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Log.i(TAG, "onStartCommand action=$action")

        when (action) {
            ACTION_CONNECT -> {
                // Recorded even when the command is then ignored, so a repeat connect can still
                // change the server name shown in the notification.
                activeServerName = intent?.getStringExtra(EXTRA_SERVER_NAME)
                // A duplicate connect never starts a second attempt. If the tunnel is already up
                // it re-publishes Connected; if an attempt is only in progress it changes nothing.
                if (connectInProgress || tunnelActive) {
                    if (tunnelActive) {
                        _connectionState.value = ConnectionState.Connected
                        _debugInfo.value = _debugInfo.value.copy(
                            connected = true,
                            error = null,
                        )
                    }
                    return START_REDELIVER_INTENT
                }
                // The service is promoted to the foreground before the slow tunnel work starts.
                startInForeground()
                // Clears a stop request left from an earlier session; otherwise connect would tear
                // the new tunnel down right after the handshake.
                disconnectRequested = false
                connectInProgress = true
                serviceScope.launch {
                    val connected = connectWithTimeout()
                    connectInProgress = false
                    withContext(Dispatchers.Main) {
                        updateForegroundNotification()
                    }
                    // stopSelf(startId) stops the service only if no newer start command has
                    // arrived since this one.
                    if (!connected) {
                        stopSelf(startId)
                    }
                }
            }
            // Tears the tunnel down without setting disconnectRequested, so a connect still
            // waiting for a handshake ends as Failed rather than Disconnected.
            ACTION_RECONNECT_STOP -> {
                serviceScope.launch {
                    disconnect()
                    delay(500)
                    connectInProgress = false
                    withContext(Dispatchers.Main) {
                        updateForegroundNotification()
                    }
                    stopSelf(startId)
                }
            }
            ACTION_DISCONNECT -> {
                disconnectRequested = true
                serviceScope.launch {
                    disconnect()
                    delay(300)
                    connectInProgress = false
                    withContext(Dispatchers.Main) {
                        updateForegroundNotification()
                    }
                    stopSelf(startId)
                }
            }
            else -> {
                stopSelf(startId)
            }
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, which repeats that command.
        return START_REDELIVER_INTENT
    }

    /**
     * A false result from connect is not null, so it passes straight through. Only a null from
     * withTimeoutOrNull takes the run branch, which records a timeout, lowers the tunnel without
     * publishing Disconnected, and then publishes Failed.
     */
    suspend fun connectWithTimeout(): Boolean {
        return withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
            connect()
        } ?: run {
            Log.e(TAG, "Connect timed out after ${CONNECT_TIMEOUT_MS}ms")
            _debugInfo.value = _debugInfo.value.copy(
                connected = false,
                connecting = false,
                error = "Connect timed out",
                state = "timeout",
            )
            disconnect(updateState = false)
            _connectionState.value = ConnectionState.Failed
            false
        }
    }

    /**
     * Returns true only once a fresh handshake is seen and no stop was requested. Every failure
     * path sets a final state of Failed or Disconnected and returns false, and thrown exceptions
     * become failures in the catch block.
     */
    fun connect(): Boolean {
        // Uses a monotonic clock, so the elapsed-time check is not affected by wall-clock changes.
        val startedAtElapsedMs = SystemClock.elapsedRealtime()
        return try {
            // Calling it again while the tunnel is up just re-publishes Connected.
            if (tunnelActive) {
                _connectionState.value = ConnectionState.Connected
                _debugInfo.value = _debugInfo.value.copy(
                    connected = true,
                    error = null,
                )
                return true
            }

            _connectionState.value = ConnectionState.Connecting
            val configFile = File(filesDir, DEV_CONFIG_PATH)
            if (!configFile.isFile) {
                Log.e(TAG, "Config not found: ${configFile.absolutePath}")
                _debugInfo.value = _debugInfo.value.copy(connected = false, connecting = false, error = "Config not found", state = "not started")
                _connectionState.value = ConnectionState.Failed
                return false
            }
            // An empty file gets its own error, separate from a missing one.
            if (configFile.length() == 0L) {
                Log.e(TAG, "Config file is empty")
                _debugInfo.value = _debugInfo.value.copy(connected = false, connecting = false, error = "Config file is empty", state = "not started")
                _connectionState.value = ConnectionState.Failed
                return false
            }

            val configText = readConfigText(configFile)
            val proto = selectedProtocol.value
            // error() throws IllegalStateException, which the catch below turns into Failed with
            // this message.
            if (proto == VpnProtocol.VLESS) error("VLESS must be started by XrayVpnService")
            // Keys come back lowercased; for AmneziaWG, require throws IllegalArgumentException
            // naming the missing keys, which also ends in the catch.
            val keys = extractConfigKeys(configText)
            val hasAmnezia = hasAmneziaObfuscation(keys)
            if (proto == VpnProtocol.AmneziaWG) validateAmneziaConfigKeys(keys)
            Log.i(TAG, "Protocol: $proto, amneziaKeys=$hasAmnezia")
            
            // Replaces the whole DebugInfo, so an error from an earlier attempt is dropped.
            _debugInfo.value = DebugInfo(
                connected = false,
                connecting = false,
                error = null,
                state = "parsing config",
                protocol = proto,
            )
            
            // Parses the decoded text, not the raw bytes, so UTF-16LE files parse too.
            val config = configText.byteInputStream().use { Config.parse(it) }
            if (proto == VpnProtocol.AmneziaWG) logPreservedAmneziaUserspaceKeys(config)
            
            _debugInfo.value = _debugInfo.value.copy(connecting = true)

            Log.i(TAG, "Bringing tunnel up ($proto)")
            // Stamped before UP, so a handshake made by the new session compares as fresh.
            tunnelStartedAtEpochMs = System.currentTimeMillis()
            amneziaBackend.setState(amneziaTunnel, Tunnel.State.UP, config)
            clearAmneziaUnderlyingNetworks()
            // Set only after setState returns; if bringing the tunnel up throws, it stays false
            // and disconnect will not try to lower it.
            tunnelActive = true
            activeProtocol = proto

            // Blocks this IO thread for up to the 8 s handshake wait.
            val handshake = waitForRecentHandshake()
            // Two delayed reads refresh the traffic counters early, well before the traffic
            // ticker's first read.
            scheduleTunnelStatsSnapshot(3_000)
            scheduleTunnelStatsSnapshot(10_000)

            if (!handshake.connected) {
                Log.e(TAG, "$proto handshake timed out: ${handshake.summary}")
                _debugInfo.value = _debugInfo.value.copy(connected = false, error = "$proto handshake timed out", state = handshake.summary, protocol = proto)
                // Lowers the tunnel without publishing a state, so the next line chooses the final
                // one.
                disconnect(updateState = false)
                // A disconnect asked for during the wait ends as Disconnected, not Failed.
                _connectionState.value = if (disconnectRequested) ConnectionState.Disconnected else ConnectionState.Failed
                return false
            }
            val elapsed = SystemClock.elapsedRealtime() - startedAtElapsedMs
            if (elapsed > CONNECT_TIMEOUT_MS) {
                _debugInfo.value = _debugInfo.value.copy(connected = false, error = "Tunnel setup timed out", state = "timeout", protocol = proto)
                disconnect(updateState = false)
                _connectionState.value = ConnectionState.Failed
                return false
            }
            _debugInfo.value = _debugInfo.value.copy(connected = true, error = null, state = handshake.summary, protocol = proto)
            // A stop requested during the wait wins: a full disconnect publishes Disconnected and
            // the false result makes the caller stop the service.
            if (disconnectRequested) {
                disconnect()
                return false
            }
            _connectionState.value = ConnectionState.Connected
            // Wall-clock start of the session, used for the notification duration and by UI
            // observers.
            _connectedSinceEpochMs.value = System.currentTimeMillis()
            _connectedServerName.value = activeServerName
            updateForegroundNotification()
            startNotificationTicker()
            startTrafficStatsTicker()
            Log.i(TAG, "$proto tunnel established in ${elapsed}ms")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Connect failed", e)
            ErrorReporter.report("wg_connect_fail", e)
            // Falls back to the exception's class name when it has no message.
            _debugInfo.value = _debugInfo.value.copy(connected = false, connecting = false, error = e.message ?: e.javaClass.simpleName, state = "failed")
            _connectionState.value = if (disconnectRequested) ConnectionState.Disconnected else ConnectionState.Failed
            false
        }
    }

    private fun startInForeground() {
        val notification = buildStatusNotification()
        // From Android 14 on, startForeground must be given a foreground service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Can be called repeatedly. Even with no tunnel it cancels both tickers and clears the session
     * flows. It leaves the traffic counters and engineError alone; resetSession clears those.
     */
    fun disconnect(updateState: Boolean = true) {
        Log.i(TAG, "Disconnect: tunnelActive=$tunnelActive updateState=$updateState")
        if (tunnelActive) {
            try {
                if (::amneziaBackend.isInitialized) {
                    // A failure to lower the tunnel is only logged; tunnelActive is still cleared,
                    // so the service does not stay in the up state.
                    amneziaBackend.setState(amneziaTunnel, Tunnel.State.DOWN, null)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Tunnel down failed", e)
            }
            tunnelActive = false
            activeProtocol = null
        }
        tunnelStartedAtEpochMs = 0L
        notificationTickerJob?.cancel()
        notificationTickerJob = null
        trafficStatsJob?.cancel()
        trafficStatsJob = null
        _connectedSinceEpochMs.value = null
        _connectedServerName.value = null
        _debugInfo.value = _debugInfo.value.copy(connected = false, state = "stopped")
        if (updateState) _connectionState.value = ConnectionState.Disconnected
    }

    /**
     * Reads once at once, then every 800 ms until a fresh handshake or the deadline. For example,
     * a handshake 2 s in is seen on the read at about 2.4 s. It returns early if disconnect clears
     * tunnelActive.
     */
    private fun waitForRecentHandshake(): TunnelStats {
        var stats = readTunnelStats()
        val deadline = SystemClock.elapsedRealtime() + HANDSHAKE_TIMEOUT_MS
        while (!stats.connected && SystemClock.elapsedRealtime() < deadline) {
            SystemClock.sleep(HANDSHAKE_POLL_INTERVAL_MS)
            if (!tunnelActive) return stats
            stats = readTunnelStats()
        }
        return stats
    }

    /**
     * Uses the first peer, in peers() order, with a positive handshake time, not the newest one.
     * Any exception, such as no tunnel in the backend, gives "unknown" and not connected.
     */
    fun readTunnelStats(): TunnelStats {
        return try {
            val statistics = amneziaBackend.getStatistics(amneziaTunnel)
            val latestHandshake = statistics.peers().mapNotNull { key ->
                statistics.peer(key)?.latestHandshakeEpochMillis()
            }.firstOrNull { it > 0L }
            buildTunnelStatsSummary(
                latestHandshakeMillis = latestHandshake ?: 0L,
                rx = statistics.totalRx(),
                tx = statistics.totalTx(),
            )
        } catch (_: Exception) {
            TunnelStats(summary = "unknown", connected = false)
        }
    }

    /**
     * Example: with the tunnel started at T, a handshake at T−500 ms counts as fresh but one at
     * T−1500 ms does not. A fresh handshake 25 s old fails the 20 s limit and reads "no handshake
     * in current session". A future handshake time, which gives a negative age, reads "no
     * handshake".
     */
    private fun buildTunnelStatsSummary(
        latestHandshakeMillis: Long,
        rx: Long,
        tx: Long,
    ): TunnelStats {
        val handshakeAgeSec = if (latestHandshakeMillis > 0L) {
            ((System.currentTimeMillis() - latestHandshakeMillis) / 1000L)
        } else {
            null
        }
        val isFreshHandshake =
            latestHandshakeMillis >= tunnelStartedAtEpochMs - HANDSHAKE_CLOCK_SKEW_TOLERANCE_MS
        val connected = tunnelStartedAtEpochMs > 0L &&
            isFreshHandshake &&
            handshakeAgeSec != null &&
            handshakeAgeSec >= 0L &&
            handshakeAgeSec <= RECENT_HANDSHAKE_MAX_AGE_SEC
        val handshakeText = when {
            connected -> "handshake ${handshakeAgeSec}s ago"
            handshakeAgeSec != null && handshakeAgeSec >= 0L -> "no handshake in current session"
            else -> "no handshake"
        }
        // Reading statistics also publishes the byte totals, so every stats read updates the
        // traffic flows.
        _rxBytes.value = rx
        _txBytes.value = tx
        return TunnelStats(summary = "$handshakeText, rx=$rx, tx=$tx", connected = connected)
    }

    /**
     * The snapshot is skipped if the tunnel has gone down by the time the delay ends.
     */
    private fun scheduleTunnelStatsSnapshot(delayMs: Long) {
        serviceScope.launch {
            delay(delayMs)
            if (!tunnelActive) return@launch
            readTunnelStats()
        }
    }

    /**
     * Splits each line at its first '=', so "PrivateKey = abc=" gives "privatekey". Lines with no
     * '=', or with '=' first, such as section headers, are skipped. Duplicate keys collapse in the
     * set.
     */
    private fun extractConfigKeys(configText: String): Set<String> {
        return configText.lineSequence()
            .mapNotNull { line ->
                val separator = line.indexOf('=')
                if (separator <= 0) return@mapNotNull null
                line.substring(0, separator)
                    .trim()
                    .lowercase(Locale.US)
            }
            .toSet()
    }

    private fun validateAmneziaConfigKeys(keys: Set<String>) {
        val missing = AmneziaConfigKeys.amneziaInterfaceKeys.filterNot { it in keys }
        require(missing.isEmpty()) { "AmneziaWG config missing keys: ${missing.joinToString(",")}" }
    }

    /**
     * Turns the parsed config back into userspace text and logs, for each AmneziaWG key, whether
     * it survived parsing, as name=true or name=false.
     */
    private fun logPreservedAmneziaUserspaceKeys(config: Config) {
        val userspaceKeys = config.toAwgUserspaceString()
            .lineSequence()
            .mapNotNull { line ->
                val separator = line.indexOf('=')
                if (separator <= 0) return@mapNotNull null
                line.substring(0, separator)
                    .trim()
                    .lowercase(Locale.US)
            }
            .toSet()
        Log.i(
            TAG,
            "AmneziaWG keys preserved: ${AmneziaConfigKeys.amneziaInterfaceKeys.joinToString(",") { "$it=${it in userspaceKeys}" }}",
        )
    }

    /**
     * True if any config key is one of the AmneziaWG keys; it is only logged.
     */
    private fun hasAmneziaObfuscation(keys: Set<String>): Boolean {
        return keys.any { it in AmneziaConfigKeys.amneziaKeys }
    }

    // A zero second byte, or the UTF-16LE byte-order mark FF FE, is taken as a sign of UTF-16LE text.
    private fun readConfigText(file: File): String {
        val bytes = file.readBytes()
        val hasUtf16LeMark = bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()
        // Files of two bytes or fewer are always decoded as UTF-8.
        val looksUtf16Le = hasUtf16LeMark || bytes.size > 2 && bytes[1] == 0.toByte()
        return if (looksUtf16Le) {
            // The mark itself is dropped.
            String(bytes, StandardCharsets.UTF_16LE).removePrefix("\uFEFF")
        } else {
            String(bytes, StandardCharsets.UTF_8)
        }
    }

    /**
     * Creates the channel once with low importance and no badge; on versions before O there are no
     * channels, so it returns.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(NotificationManager::class.java) ?: return
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel_status),
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = getString(R.string.notification_channel_status_desc)
                setShowBadge(false)
            }
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Refreshes the duration text once a minute. The flags are checked only after each delay,
     * which is why disconnect cancels the job rather than waiting for the loop to see them.
     */
    private fun startNotificationTicker() {
        notificationTickerJob?.cancel()
        notificationTickerJob = serviceScope.launch {
            while (tunnelActive && !disconnectRequested) {
                delay(NOTIFICATION_UPDATE_INTERVAL_MS)
                withContext(Dispatchers.Main) {
                    updateForegroundNotification()
                }
            }
        }
    }

    /**
     * The first 60 s tick is skipped, so the first periodic read comes at about 120 s; the 3 s and
     * 10 s snapshots cover the start.
     */
    private fun startTrafficStatsTicker() {
        trafficStatsJob?.cancel()
        trafficStatsJob = serviceScope.launch {
            var skippedFirstTick = false
            while (tunnelActive && !disconnectRequested) {
                delay(NOTIFICATION_UPDATE_INTERVAL_MS)
                if (!skippedFirstTick) {
                    skippedFirstTick = true
                    continue
                }
                readTunnelStats()
            }
        }
    }

    /**
     * Posts only when the text has changed, so ticks inside the same minute, or with nothing new,
     * cost no notify call.
     */
    fun updateForegroundNotification() {
        val text = notificationText()
        if (lastNotificationText == text) return
        lastNotificationText = text
        val manager = getSystemService(NotificationManager::class.java) ?: return
        manager.notify(NOTIFICATION_ID, buildStatusNotification())
    }

    /**
     * Every case other than an active tunnel with a recorded start time, including after a
     * disconnect, uses the connecting text.
     */
    private fun notificationText(): String {
        val serverName = activeServerName ?: getString(R.string.app_name)
        val connectedAt = connectedSinceEpochMs.value
        return if (tunnelActive && connectedAt != null) {
            val durationMs = System.currentTimeMillis() - connectedAt
            getString(R.string.vpn_notification_connected_format, serverName, formatDuration(durationMs))
        } else {
            getString(R.string.vpn_notification_connecting_format, serverName)
        }
    }

    /**
     * Tapping the notification reopens the main screen; its Disconnect action sends
     * ACTION_DISCONNECT back to this service.
     */
    private fun buildStatusNotification(): Notification {
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val contentIntent = PendingIntent.getActivity(
            this,
            0,
            openAppIntent,
            PendingIntent.FLAG_IMMUTABLE,
        )
        val disconnectIntent = Intent(this, DrariRelService::class.java).apply {
            action = ACTION_DISCONNECT
        }
        val disconnectPendingIntent = PendingIntent.getService(
            this,
            1,
            disconnectIntent,
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_cdn)
            .setContentTitle(getString(R.string.vpn_brand_name))
            .setContentText(notificationText())
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(contentIntent)
            .addAction(R.drawable.ic_action_disconnect, getString(R.string.action_disconnect), disconnectPendingIntent)
            .build()
    }

    /**
     * Example: 3,725,000 ms is 3725 s, giving "1:02:05"; 125,000 ms gives "02:05"; a negative
     * duration is clamped to "00:00".
     */
    private fun formatDuration(durationMs: Long): String {
        val totalSeconds = maxOf(durationMs / 1000L, 0L)
        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L
        return if (hours > 0L) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%02d:%02d", minutes, seconds)
        }
    }

}
