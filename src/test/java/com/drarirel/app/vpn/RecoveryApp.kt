package com.drarirel.app.vpn

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import app.account.EntitlementManager
import app.connect.AuthStore
import app.connect.ServerRegistry
import app.vpn.ConnectionState
import app.vpn.DebugInfo
import app.vpn.StartupListener
import app.vpn.VpnConnectionManager
import com.drarirel.app.DrariRelApp
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.GoBackend
import org.junit.Assert.assertSame
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import standin.backend.ApiBackend

/** The backend stand-in with accounts paid until a test clears [paid] (test-only). */
class PaidUntilToldBackend : ApiBackend() {
    @Volatile var paid = true

    override fun isPaid(accessToken: String): Boolean = paid
}

/** A loopback server answering every request 204, as the health probe targets do. */
object LoopbackProbe {
    val url: String by lazy {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) server.accept().use { s ->
                val request = s.getInputStream().bufferedReader()
                while (!request.readLine().isNullOrEmpty()) Unit
                s.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".toByteArray())
            }
        }
        "http://127.0.0.1:${server.localPort}/generate_204"
    }
}

/**
 * The app with a signed-in account that the backend stand-in answers as paid, VPN consent given,
 * the AmneziaWG backend's service running and the health probes pointed at [LoopbackProbe]. The
 * clock starts ten minutes in, so "never" (0) lies further back than any cooldown, as on a device.
 */
class RecoveryApp {
    val app: DrariRelApp = ApplicationProvider.getApplicationContext()
    val backend = PaidUntilToldBackend()
    private val awg = Robolectric.buildService(GoBackend.VpnService::class.java)
    private val managerLazy = lazy { app.component.vpnConnectionManagerProvider.get() as VpnConnectionManager }
    val manager by managerLazy
    private val cm = app.getSystemService(ConnectivityManager::class.java)
    private val probeUrls = System.getProperty(PROBE_URLS)

    init {
        DrariRelService.updateState(ConnectionState.Disconnected)
        DrariRelService._debugInfo.value = DebugInfo()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        ShadowVpnService.setPrepareResult(null)
        System.setProperty(PROBE_URLS, LoopbackProbe.url)
        val url = backend.start()
        System.setProperty("drarirel.api.base", url)
        System.setProperty("drarirel.api.hosts", url)
        (app.component.authStoreProvider.get() as AuthStore).setAccessToken("test-account")
        runBlocking { (app.component.entitlementManagerProvider.get() as EntitlementManager).refresh() }
        awg.create()
    }

    /** Connects as the home button does and waits for the engine's first choice (fi-1 over WireGuard). */
    fun connect(): VpnConnectionManager {
        val registry = app.component.serverRegistryProvider.get() as ServerRegistry
        val manager = manager // its start fetches the catalog
        await("catalog") { registry.servers().isNotEmpty() }
        assertSame(StartupListener.Started, manager.requestConnect())
        await("Connected") { DrariRelService.connectionState.value == ConnectionState.Connected }
        return manager
    }

    fun advance(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    fun now(): Long = SystemClock.uptimeMillis() // the wall clock of instrumented code in paused looper mode

    /** Gives network [id] its capabilities; the shadow posts onAvailable/onLost to the callbacks as they match. */
    fun setNetwork(id: Int, transport: Int, up: Boolean = true) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        if (up) for (cap in NETWORK_UP) shadowOf(caps).addCapability(cap)
        shadowOf(cm).setNetworkCapabilities(ShadowNetwork.newInstance(id), caps)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Polls [done] for up to five seconds, running the main looper. */
    fun await(what: String, done: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    fun stop() {
        if (managerLazy.isInitialized()) {
            manager.scope.cancel()
            manager.smartConnectEngine.close()
        }
        awg.destroy()
        backend.stop()
        probeUrls?.let { System.setProperty(PROBE_URLS, it) } ?: System.clearProperty(PROBE_URLS)
    }

    companion object {
        const val PROBE_URLS = "drarirel.health.probeUrls"
        const val WIFI = 101
        const val CELL = 102
        private val NETWORK_UP = intArrayOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
        )
    }
}
