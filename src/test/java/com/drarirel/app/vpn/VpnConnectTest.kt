/*
 * Runs the connect the home button starts against ConnectHarness and a StandInBackend. start
 * builds the harness, optionally edits the backend data or leaves the AmneziaWG service down, and
 * returns the manager; @After tears it down. Tunnel transitions are read from the
 * "AmneziaWgRunner" log tag, taking each message's text after ": ". Tests cover the normal connect
 * and disconnect, the paid gate, an account locked to aminyx, cancelling mid-fetch, and one
 * connect superseding another.
 */
package com.drarirel.app.vpn

import app.connect.ConnectionPrefs
import app.connect.RemoteConfigStore
import app.connect.SmartConnectStore
import app.subscription.EntitlementState
import app.vpn.ConnectFailed
import app.vpn.ConnectionState
import app.vpn.StartupListener
import app.vpn.currentNetworkType
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** J2 and J3: the connect the home button starts, its gates, and cancel/disconnect. */
@RunWith(RobolectricTestRunner::class)
class VpnConnectTest {
    private lateinit var harness: ConnectHarness

    private fun start(backend: StandInBackend = StandInBackend(paid = true), awgServiceUp: Boolean = true) =
        ConnectHarness(backend).also { harness = it }.start(awgServiceUp)

    @After
    fun stop() = harness.stop()

    private fun awgStates() = ShadowLog.getLogsForTag("AmneziaWgRunner").map { it.msg.substringAfter(": ") }

    /**
     * last() throws if the runner has logged nothing yet.
     */
    private fun awgState() = awgStates().last()

    @Test
    fun connectsThroughTheEngineAndDisconnects() {
        val manager = start()
        val engine = manager.smartConnectEngine
        assertSame(StartupListener.Started, manager.requestConnect())
        waitUntil("Connected") { DrariRelService.connectionState.value == ConnectionState.Connected }
        assertEquals("fi-1", engine.getActiveServerId())
        assertEquals("wireguard", engine.getActiveProtocolName())
        assertEquals("UP", awgState())
        val store = harness.app.component.smartConnectStoreProvider.get() as SmartConnectStore
        val last = store.loadServer(harness.app.currentNetworkType())!!
        // The profile id joins server, protocol, endpoint, MTU and transport with slashes. 1380 is
        // the base config's MTU, as the other tests' config edits show.
        assertEquals("fi-1/wireguard/192.0.2.10:51820/1380/udp", last.profileId)
        val prefs = (harness.app.component.connectionPrefsProvider.get() as ConnectionPrefs).prefs
        // The connection prefs are written asynchronously, so they are polled rather than read
        // once.
        waitUntil("connection prefs") { prefs.getBoolean("connected", false) && prefs.getString("server_id", null) == "fi-1" }
        assertEquals("wireguard", prefs.getString("protocol", null))

        manager.stop()
        waitUntil("Disconnected") { DrariRelService.connectionState.value == ConnectionState.Disconnected }
        assertNull(engine.getActiveServerId())
        assertNull(engine.readActiveTunnelStats())
        assertEquals("DOWN", awgState())
        // The default passed is true, so reading false proves the flag was actually written back.
        assertEquals(false, prefs.getBoolean("connected", true))
    }

    @Test
    fun anUnpaidAccountIsRejectedAndAPaywallEndsTheChain() {
        val manager = start(StandInBackend(paid = false))
        // With an unpaid account, the request is refused up front and the state never leaves
        // Disconnected.
        assertSame(StartupListener.Rejected, manager.requestConnect())
        assertEquals(ConnectionState.Disconnected, DrariRelService.connectionState.value)

        // Access still cached from an earlier refresh, but the backend now answers 402.
        manager.entitlementCache.update(EntitlementState.Active, System.currentTimeMillis() + 60_000)
        assertSame(StartupListener.Started, manager.requestConnect())
        // Joining the connect job makes the assertions below see its final state.
        runBlocking { manager.connectJob!!.join() }
        assertEquals(ConnectionState.Failed, DrariRelService.connectionState.value)
        assertEquals(ConnectFailed("Подписка неактивна", false), manager.smartConnectEngine.getStatus().value)
        assertTrue(DrariRelService.debugInfo.value.error!!.startsWith("Paywall (HTTP 402)"))
    }

    @Test
    @Config(shadows = [ShadowVpnBuilder::class])
    fun anAccountLockedToAminyxConnectsThroughTheAminyxRunner() = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { exit ->
        thread { // the exit answers the credential the tunnel opens with
            // Takes the first datagram and replies "welcome" (7 bytes) to its sender.
            val hello = DatagramPacket(ByteArray(64), 64)
            exit.receive(hello)
            exit.send(DatagramPacket("welcome".toByteArray(), 7, hello.socketAddress))
        }
        // The data edits lock the account to aminyx, enable it remotely, give nl-1 an aminyx
        // config aimed at the loopback exit and tag de-1 as aminyx.
        val manager = start(StandInBackend(paid = true) { data ->
            data.put("protocol_locks", JSONObject().put("test-account", "aminyx"))
            data.getJSONObject("remote_config").put("aminyx_enabled", true)
            data.server("nl-1").getJSONObject("configs").put("aminyx", """{"server":"127.0.0.1:${exit.localPort}","credential":"c1"}""")
            data.server("de-1").getJSONArray("tags").put("aminyx")
        })
        // A recent failure of one aminyx node leaves the others to be tried.
        (harness.app.component.smartConnectStoreProvider.get() as SmartConnectStore).recordTimestamp(1_800_000L, "fail_de-1_aminyx")
        val remoteConfig = harness.app.component.remoteConfigStoreProvider.get() as RemoteConfigStore
        // The remote config is fetched asynchronously, and the connect must see aminyx enabled.
        waitUntil("remote config") { remoteConfig.isAminyxEnabled() }
        val system = ServiceSystem()
        // The aminyx runner works through a started service, so the connect runs inside
        // ServiceSystem, which delivers its intents until the job is joined.
        system.run { manager.requestConnect(); manager.connectJob!!.join() }
        assertEquals(ConnectionState.Connected, DrariRelService.connectionState.value)
        assertEquals("nl-1", manager.smartConnectEngine.getActiveServerId())
        assertEquals("aminyx", manager.smartConnectEngine.getActiveProtocolName())
        assertTrue("com.drarirel.app.vpn.aminyx.CONNECT" in system.actions)
        // Stopping inside run lets the teardown intents reach the service too.
        system.run { manager.stop() }
    }

    @Test
    fun cancellingWhileAConfigIsFetchedLeavesItDisconnected() {
        // The backend holds its config answer until the user has cancelled.
        val backend = StandInBackend(paid = true)
        val manager = start(backend)
        // Set only after start, so the harness's own startup fetches are not held.
        backend.holdNext = true
        manager.requestConnect()
        val connect = manager.connectJob!!
        // Proceeds only once the backend is holding the config request of this connect.
        check(backend.held.await(5, TimeUnit.SECONDS))
        manager.stop()
        waitUntil("Disconnected") { DrariRelService.connectionState.value == ConnectionState.Disconnected }
        // Released after Disconnected; the late answer must not revive the connect or pick a
        // server.
        backend.release.countDown()
        runBlocking { connect.join() }
        assertEquals(ConnectionState.Disconnected, DrariRelService.connectionState.value)
        assertNull(manager.smartConnectEngine.getActiveServerId())
    }

    @Test
    fun aNewConnectSupersedesOneWhoseTunnelIsComingUpAndTakesThatTunnelDown() {
        // The AmneziaWG service is left down, so the first bring-up blocks waiting for it.
        val manager = start(awgServiceUp = false)
        manager.requestConnect()
        val first = manager.connectJob!!
        // The bring-up waits for the backend's VpnService, which is not running yet.
        waitUntil("tunnel up") { awgStates() == listOf("UP") }
        // A second connect on the manager's scope must cancel the first.
        val second = manager.scope.async { manager.smartConnectEngine.connect() }
        waitUntil("first connect cancelled") { first.isCancelled }
        // Creating the service unblocks the second connect's bring-up.
        harness.awgService.create()
        assertTrue(runBlocking { second.await() })
        // UP, DOWN, UP: the first connect's tunnel is taken down before the second comes up.
        assertEquals(listOf("UP", "DOWN", "UP"), awgStates())
        assertEquals(ConnectionState.Connected, DrariRelService.connectionState.value)
    }
}
