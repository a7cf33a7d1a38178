/*
 * Exercises automatic recovery of a VPN session through RecoveryApp, which gives the tests the
 * app, its manager and its component, a controllable network (setNetwork with the WIFI and CELL
 * ids), a clock through now and advance, a polling await and the backend's paid flag. Tests
 * trigger recovery through network callbacks, state changes pushed by DrariRelService.updateState,
 * health values emitted to a ConnectionStateObserver and a WatchdogLoop run. They then read the
 * manager's flows, its backoff policy and the SharedPreferences of SmartConnectStore and
 * ConnectionPrefs. app.stop runs after every test.
 */
package com.drarirel.app.vpn

import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import app.connect.ConnectionPrefs
import app.connect.LockdownStore
import app.connect.SmartConnectStore
import app.vpn.ConnectionState
import app.vpn.ConnectionStateObserver
import app.vpn.HealthState
import app.vpn.NetworkMonitor
import app.vpn.NetworkType
import app.vpn.WatchdogLoop
import com.drarirel.app.R
import com.drarirel.app.vpn.RecoveryApp.Companion.CELL
import com.drarirel.app.vpn.RecoveryApp.Companion.WIFI
import java.util.Collections
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * J8, automatic recovery: network callbacks, state changes and timers bring a session back.
 * app.vpn and net.syrovel are instrumented so their wall clock is Robolectric's.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.vpn", "net.syrovel"])
class AutomaticRecoveryTest {
    private val app = RecoveryApp()
    /**
     * Custom getters fetch the store from the component provider on every read instead of caching
     * it.
     */
    private val smartStore get() = app.app.component.smartConnectStoreProvider.get() as SmartConnectStore
    private val smartPrefs get() = smartStore.prefs
    private val state get() = DrariRelService.connectionState.value

    @After
    fun stop() = app.stop()

    @Test
    fun wifiAppearingWhileConnectedHandsTheTunnelOverToWifi() {
        val manager = app.connect()
        val seen = Collections.synchronizedList(mutableListOf<ConnectionState>())
        // Runs on the manager's scope while the test thread reads the list, hence the synchronized
        // list; it records every state emitted, including brief ones.
        manager.scope.launch { DrariRelService.connectionState.collect { seen += it } }

        app.setNetwork(WIFI, TRANSPORT_WIFI)
        app.await("reconnect on Wi-Fi") {
            // The handover must pass through Reconnecting and end Connected with the launch gate
            // cleared.
            ConnectionState.Reconnecting in seen && state == ConnectionState.Connected && !manager.launchGateState.value
        }
        assertEquals(NetworkType.WIFI, manager.networkMonitor.transportFlow.value)
        assertEquals(app.now(), manager.networkMonitor.switchedAtFlow.value)
        assertEquals("fi-1", manager.smartConnectEngine.getActiveServerId())
        assertFalse(manager.smartConnectEngine.needsControlledHandoff(NetworkType.WIFI))
        // One reconnect is counted under the wifi statistics of server fi-1.
        assertEquals(1, smartPrefs.getInt(SmartConnectStore.statsPrefix("wifi", "fi-1") + "reconnects", 0))
    }

    @Test
    fun theMonitorRecordsSwitchesCoalescesThemWithinTwoSecondsAndDropsToNone() {
        // With only cellular up at start, the monitor begins on CELLULAR.
        val monitor = NetworkMonitor(app.app).apply { startMonitoring() }
        assertEquals(NetworkType.CELLULAR, monitor.transportFlow.value)
        val t0 = app.now()
        fun at(ms: Long, id: Int, transport: Int, up: Boolean) {
            // Advances by the remaining difference, so each event lands exactly at t0 + ms.
            app.advance(t0 + ms - app.now())
            app.setNetwork(id, transport, up)
        }
        fun assertMonitor(transport: NetworkType, switchedAt: Long, lastSeenAt: Long) {
            assertEquals(transport, monitor.transportFlow.value)
            assertEquals(t0 + switchedAt, monitor.switchedAtFlow.value)
            assertEquals(t0 + lastSeenAt, monitor.lastSeenAtFlow.value)
        }

        at(0, WIFI, TRANSPORT_WIFI, up = true)
        assertMonitor(NetworkType.WIFI, switchedAt = 0, lastSeenAt = 0)
        at(1000, CELL, TRANSPORT_CELLULAR, up = true)
        // While both networks are up Wi-Fi stays the transport; a cellular event only moves
        // lastSeenAt, which every event updates.
        assertMonitor(NetworkType.WIFI, switchedAt = 0, lastSeenAt = 1000)
        at(2000, WIFI, TRANSPORT_WIFI, up = false)
        assertMonitor(NetworkType.CELLULAR, switchedAt = 2000, lastSeenAt = 2000)
        at(3000, WIFI, TRANSPORT_WIFI, up = true)
        // Wi-Fi returning 1000 ms after the switch at 2000 changes the transport but keeps
        // switchedAt at 2000.
        assertMonitor(NetworkType.WIFI, switchedAt = 2000, lastSeenAt = 3000)
        at(4000, WIFI, TRANSPORT_WIFI, up = false)
        // Losing Wi-Fi again at 4000, 2000 ms after the recorded switch, moves switchedAt to 4000.
        assertMonitor(NetworkType.CELLULAR, switchedAt = 4000, lastSeenAt = 4000)

        at(5000, CELL, TRANSPORT_CELLULAR, up = false)
        // With no network up the transport is NONE; neither this change nor cellular returning at
        // 6000 moves switchedAt from 4000.
        assertMonitor(NetworkType.NONE, switchedAt = 4000, lastSeenAt = 5000)
        assertFalse(monitor.hasNetworkFlow.value)
        assertFalse(monitor.isReachable())
        at(6000, CELL, TRANSPORT_CELLULAR, up = true)
        assertMonitor(NetworkType.CELLULAR, switchedAt = 4000, lastSeenAt = 6000)
        assertTrue(monitor.isReachable())
    }

    @Test
    fun failedSelfHealsAtOnceThenAfterCooldownsOf15sTimesTwoToTheCountCappedAt2To4() {
        // Expected cooldowns follow the test name, 15 s times 2 to the failure count, with the
        // exponent capped at 4: 30 000 ms after one failure, 60 000 ms after two and 240 000 ms
        // from four failures on.
        val manager = app.manager
        val backoff = manager.backoffPolicy
        fun failAgain() {
            // Cancels the running reconnect loop so it cannot replace the Failed state set next.
            runBlocking { manager.reconnectLoopJob?.cancelAndJoin() }
            DrariRelService.updateState(ConnectionState.Failed)
            Thread.sleep(200) // the state collector's heal check, inside the cooldown, does nothing
        }
        fun heals(afterMs: Long, count: Int) {
            // One millisecond before the cooldown ends selfHeal changes nothing; at exactly the
            // cooldown it raises the count, stamps lastHealAt and starts a reconnect loop.
            app.advance(afterMs - 1)
            manager.selfHeal("network change")
            assertEquals(count - 1, backoff.failureCount)
            app.advance(1)
            manager.selfHeal("network change")
            assertEquals(count, backoff.failureCount)
            assertEquals(app.now(), backoff.lastHealAt)
            assertTrue(manager.reconnectLoopJob!!.isActive)
        }

        DrariRelService.updateState(ConnectionState.Failed)
        // The first Failed heals at once: count 1, the state goes to Reconnecting, and lastHealAt
        // is now.
        app.await("the first heal") { backoff.failureCount == 1 && state == ConnectionState.Reconnecting }
        assertEquals(app.now(), backoff.lastHealAt)
        failAgain()
        // A failure inside the cooldown leaves the count at 1.
        assertEquals(1, backoff.failureCount)
        heals(afterMs = 30_000, count = 2)
        failAgain()
        heals(afterMs = 60_000, count = 3)
        failAgain()
        // Jumping to 9 shows the cap: 15 s times 2 to the power min(9, 4) gives 240 000 ms, not 15
        // s times 2 to the 9th.
        backoff.failureCount = 9
        heals(afterMs = 240_000, count = 10)
    }

    @Test
    fun reconnectGivesUpAfterThreeAttemptsWithTheErrorMessage() {
        val manager = app.manager
        (app.app.component.lockdownStoreProvider.get() as LockdownStore).autoReconnectState.set(false)
        // Starting from 2, the attempt scheduled next is the third.
        manager.reconnectAttempts = 2
        manager.scheduleReconnect("dead tunnel", 60_000)
        app.await("the third attempt") { manager.reconnectAttempts == 3 && manager.progress.value == 60 }
        val third = manager.reconnectLoopJob!!
        // While the third attempt's job is still active, scheduling again keeps that same job.
        manager.scheduleReconnect("dead tunnel", 1_000)
        assertSame(third, manager.reconnectLoopJob)
        runBlocking { third.cancelAndJoin() }

        // Once the third job is cancelled, a further schedule gives up: the state is Failed with
        // the error text and string resource, progress is cleared and the attempt count resets to
        // 0, while reconnectLoopJob still holds the cancelled job.
        manager.scheduleReconnect("dead tunnel", 1_000)
        assertSame(third, manager.reconnectLoopJob)
        assertEquals(ConnectionState.Failed, state)
        assertEquals("Reconnect failed after 3 attempts", DrariRelService.debugInfo.value.error)
        assertEquals(R.string.error_reconnect_failed, manager.errorRes.value)
        assertNull(manager.progress.value)
        assertEquals(0, manager.reconnectAttempts)
    }

    @Test
    fun aDeadTunnelRotatesTheRouteAtMostEvery30sAndWaitsOutALostNetwork() {
        val manager = app.connect()
        val observer = ConnectionStateObserver(manager, 1) // the manager's health collector
        // The dead counter key for server fi-1 under the cellular_unknown network statistics.
        val deads = SmartConnectStore.statsPrefix("cellular_unknown", "fi-1") + "deads"
        val profile = "fi-1/wireguard/192.0.2.10:51820/1380/udp"

        // The first Dead counts one dead, rates the profile LTE_BAD on cellular, shows the
        // route-switching error and reconnects on a different profile.
        runBlocking { observer.emit(HealthState.Dead) }
        assertEquals(1, smartPrefs.getInt(deads, 0))
        assertEquals("LTE_BAD", smartPrefs.getString(SmartConnectStore.healthKey(profile, NetworkType.CELLULAR), null))
        assertEquals(R.string.error_route_switching, manager.errorRes.value)
        app.await("another route") {
            state == ConnectionState.Connected && smartStore.loadServer(NetworkType.CELLULAR)?.profileId.let { it != null && it != profile }
        }
        // A second Dead right after the rotation is not counted, since it falls within 30 s of the
        // first.
        runBlocking { observer.emit(HealthState.Dead) }
        assertEquals(1, smartPrefs.getInt(deads, 0))

        // Past 30 s but with no network, the emit spends 3000 ms of virtual time inside runTest,
        // reports the network as unavailable and counts no dead.
        app.advance(30_000)
        manager.networkMonitor.hasNetwork.value = false
        runTest {
            observer.emit(HealthState.Dead)
            assertEquals(3_000, currentTime)
        }
        assertEquals(R.string.error_network_unavailable, manager.errorRes.value)
        assertEquals(1, smartPrefs.getInt(deads, 0))
    }

    @Test
    fun theWatchdogDisconnectsOnceTheSubscriptionIsGone() {
        val manager = app.connect()
        app.backend.paid = false
        runTest {
            // Inside runTest the watchdog runs on virtual time: at 1 ms before ten minutes access
            // still holds, and join returns at exactly ten minutes.
            val watchdog = launch { WatchdogLoop(manager).run() }
            advanceTimeBy(10 * 60_000L - 1)
            runCurrent()
            assertNull(manager.errorRes.value)
            assertTrue(manager.entitlementCache.hasAccess())
            watchdog.join()
            assertEquals(10 * 60_000L, currentTime)
        }
        assertEquals(R.string.error_access_required, manager.errorRes.value)
        assertFalse(manager.entitlementCache.hasAccess())
        // Losing the subscription clears the active server and the saved connected flag and server
        // id, and the state then reaches Disconnected.
        assertNull(manager.smartConnectEngine.getActiveServerId())
        val prefs = (app.app.component.connectionPrefsProvider.get() as ConnectionPrefs).prefs
        assertFalse(prefs.getBoolean("connected", true))
        assertNull(prefs.getString("server_id", null))
        app.await("Disconnected") { state == ConnectionState.Disconnected }
    }
}
