package com.drarirel.app.vpn

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.account.EntitlementManager
import app.connect.AuthStore
import app.connect.LockdownStore
import app.connect.ServerRegistry
import app.vpn.ConnectionState
import app.vpn.DebugInfo
import app.vpn.RuntimeRegistry
import app.vpn.VpnConnectionManager
import com.drarirel.app.DrariRelApp
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.backend.GoBackend
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import standin.backend.ApiBackend

/** The backend stand-in serving data.json changed by [edit]; accounts are paid if [paid]. */
class StandInBackend(private val paid: Boolean, edit: (JSONObject) -> Unit = {}) : ApiBackend(standinData(edit)) {
    /** Once set, the next paid check (a config answer) signals [held] and waits for [release]. */
    @Volatile var holdNext = false
    val held = CountDownLatch(1)
    val release = CountDownLatch(1)

    override fun isPaid(accessToken: String): Boolean {
        if (holdNext) {
            holdNext = false
            held.countDown()
            release.await()
        }
        return paid
    }
}

/**
 * The app as a connect finds it: the backend stand-in on loopback, a signed-in account whose
 * entitlement was refreshed, auto-reconnect off (so a Failed state stays), the AmneziaWG backend's
 * VpnService running, and the manager with the catalog loaded.
 */
class ConnectHarness(val backend: ApiBackend) {
    val app = ApplicationProvider.getApplicationContext<DrariRelApp>()
    val awgService = Robolectric.buildService(GoBackend.VpnService::class.java)
    lateinit var manager: VpnConnectionManager

    fun start(awgServiceUp: Boolean = true): VpnConnectionManager {
        DrariRelService.updateState(ConnectionState.Disconnected)
        DrariRelService._debugInfo.value = DebugInfo()
        RuntimeRegistry.currentBestServer.value = null
        RuntimeRegistry.currentBestProtocol.value = null
        RuntimeRegistry.latestAvailableServers.value = emptyList()
        val url = backend.start()
        System.setProperty("drarirel.api.base", url)
        System.setProperty("drarirel.api.hosts", url)
        val c = app.component
        (c.authStoreProvider.get() as AuthStore).setAccessToken("test-account")
        runBlocking { (c.entitlementManagerProvider.get() as EntitlementManager).refresh() }
        (c.lockdownStoreProvider.get() as LockdownStore).autoReconnectState.set(false)
        ShadowVpnService.setPrepareResult(null) // the user has allowed the VPN
        if (awgServiceUp) awgService.create()
        manager = c.vpnConnectionManagerProvider.get() as VpnConnectionManager
        waitUntil("catalog") { (c.serverRegistryProvider.get() as ServerRegistry).servers().size == 3 }
        return manager
    }

    fun stop() {
        if (::manager.isInitialized) {
            manager.scope.cancel()
            manager.smartConnectEngine.close()
        }
        if (awgService.get().application != null) awgService.destroy()
        backend.stop()
    }
}

/** A copy of the stand-in's data.json changed by [edit]. */
fun standinData(edit: (JSONObject) -> Unit): File {
    val data = JSONObject(File("stubs/standin/backend/data.json").readText()).also(edit)
    return File.createTempFile("standin", ".json").apply { deleteOnExit(); writeText(data.toString()) }
}

/** The server of the data's "servers" array with this [id]. */
fun JSONObject.server(id: String): JSONObject = getJSONArray("servers").let { all -> (0 until all.length()).map { all.getJSONObject(it) }.single { it.getString("id") == id } }

/** Polls [done] (running the main looper) for up to [ms] milliseconds. */
fun waitUntil(what: String, ms: Long = 5000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
