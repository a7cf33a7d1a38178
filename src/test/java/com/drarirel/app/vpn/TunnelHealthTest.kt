package com.drarirel.app.vpn

import app.vpn.ConnectionState
import app.vpn.HealthProbeLoop
import app.vpn.HealthState
import app.vpn.HealthState.Dead
import app.vpn.HealthState.Degraded
import app.vpn.HealthState.Healthy
import app.vpn.TunnelHealthMonitor
import com.drarirel.app.R
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J9, tunnel health monitoring: probes after Connected judge the tunnel Healthy, Degraded or Dead. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.vpn", "net.syrovel"])
class TunnelHealthTest {
    private val app = RecoveryApp()

    @After
    fun stop() = app.stop()

    @Test
    fun aConnectedTunnelWithoutADataPathTurnsDeadAndTheRouteIsRotated() {
        val manager = app.connect()
        val tunnel = manager.tunnelController
        app.await("health monitoring") { tunnel.probeJob != null }
        runTest {
            // The loop the observer started, run again on virtual time: no SOCKS inbound answers here.
            tunnel.stop()
            tunnel.probeJob = backgroundScope.launch(block = HealthProbeLoop(tunnel))
            advanceTimeBy(5_000)
            assertEquals(HealthState.Unknown, tunnel.state.value)
            tunnel.state.first { it == Degraded }
            assertEquals(5_000, currentTime)
            tunnel.state.first { it == Dead }
            assertEquals(25_000, currentTime)
        }
        app.await("route rotation") { manager.errorRes.value == R.string.error_route_switching }
    }

    @Test
    fun threeFailuresMakeDeadAtMostOncePerMinuteAndHealthyStartsTheCountAgain() = runBlocking {
        var state = ConnectionState.Disconnected // no tunnel: the probe goes straight to the loopback server
        val monitor = TunnelHealthMonitor(this) { state }
        assertEquals(Healthy, monitor.refresh())
        assertNotNull(monitor.latencyMs.value)

        state = ConnectionState.Connected // through the tunnel's SOCKS inbound, which nothing serves here
        assertEquals(listOf(Degraded, Degraded, Dead, Degraded), List(4) { monitor.refresh() })
        app.advance(60_000)
        assertEquals(Dead, monitor.refresh())

        state = ConnectionState.Disconnected
        assertEquals(Healthy, monitor.refresh())
        state = ConnectionState.Connected
        assertEquals(listOf(Degraded, Degraded, Degraded), List(3) { monitor.refresh() })
        monitor.stop()
        assertEquals(HealthState.Unknown, monitor.state.value)
        assertEquals(listOf(Degraded, Degraded, Dead), List(3) { monitor.refresh() })
    }
}
