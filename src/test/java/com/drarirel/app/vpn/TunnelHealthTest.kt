/*
 * Checks how the tunnel is judged after Connected, on a RecoveryApp with a paid account and probes
 * aimed at the loopback server. probeTarget switches the probe URL property between that server
 * and an address that does not answer. One test runs the probe loop on virtual time over a real
 * WireGuard connect. One probes a Hysteria2 tunnel through its SOCKS inbound. One calls the
 * monitor directly to pin its counting rules.
 */
package com.drarirel.app.vpn

import app.vpn.HealthProbeLoop
import app.vpn.HealthState
import app.vpn.HealthState.Dead
import app.vpn.HealthState.Degraded
import app.vpn.HealthState.Healthy
import app.vpn.Hysteria2Runner
import app.vpn.ProtocolConfig
import app.vpn.TunnelHealthMonitor
import app.vpn.VpnProtocol
import com.drarirel.app.R
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** J9, tunnel health monitoring: probes after Connected judge the tunnel Healthy, Degraded or Dead. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class], instrumentedPackages = ["app.vpn", "net.syrovel"])
class TunnelHealthTest {
    private val app = RecoveryApp()

    @After
    fun stop() = app.stop()

    private fun probeTarget(up: Boolean) = System.setProperty(RecoveryApp.PROBE_URLS, if (up) LoopbackProbe.url else "http://127.0.0.1:9/")

    @Test
    fun aWorkingWireGuardTunnelStaysHealthyUntilTheTargetGoesThenTurnsDeadAndTheRouteIsRotated() {
        val manager = app.connect()
        val tunnel = manager.tunnelController
        // Waits for the observer to start its probe job. It is then stopped and relaunched in
        // runTest's backgroundScope so that its delays take virtual time.
        app.await("health monitoring") { tunnel.probeJob != null }
        runTest {
            // The loop the observer started, run again on virtual time; WireGuard has no SOCKS inbound.
            tunnel.stop()
            tunnel.probeJob = backgroundScope.launch(block = HealthProbeLoop(tunnel))
            tunnel.state.first { it == Healthy }
            // The first Healthy verdict lands at 5,000 ms of virtual time, and a further 60,000 ms
            // keeps it Healthy with no route switch.
            assertEquals(5_000, currentTime)
            advanceTimeBy(60_000)
            assertEquals(Healthy, tunnel.state.value)
            assertNotEquals(R.string.error_route_switching, manager.errorRes.value)

            probeTarget(up = false)
            // With the target down, the state passes through Degraded before reaching Dead.
            tunnel.state.first { it == Degraded }
            tunnel.state.first { it == Dead }
        }
        // The route rotation shows in errorRes only after runTest returns, so it is polled on the
        // real main looper.
        app.await("route rotation") { manager.errorRes.value == R.string.error_route_switching }
    }

    @Test
    fun aHysteria2TunnelIsProbedThroughTheSocksInboundItsServiceOpens() {
        val system = ServiceSystem()
        val runner = Hysteria2Runner()
        val config = ProtocolConfig("s1", "Test 1", "hysteria2://pw@127.0.0.1:8443?sni=hy.example", VpnProtocol.Hysteria2, emptyMap<String, String>())
        // run delivers the intents the runner starts, so its service comes up. start must report
        // success.
        assertTrue(system.run { runner.start(config, app.app) })
        assertEquals(Healthy, runBlocking { app.manager.tunnelController.refresh() })
        // The log line proves the probe went through the inbound's local SOCKS port rather than
        // directly.
        app.await("the probe through the inbound") { ShadowLog.getLogsForTag("XrayVpnService").any { "socks connect 127.0.0.1:" in it.msg } }
        system.run { runner.stop() }
    }

    @Test
    fun threeFailuresMakeDeadAtMostOncePerMinuteAndHealthyStartsTheCountAgain() = runBlocking {
        val monitor = TunnelHealthMonitor(this, XrayVpnService) // no Xray tunnel: the probe goes the direct way
        assertEquals(Healthy, monitor.refresh())
        assertNotNull(monitor.latencyMs.value)

        probeTarget(up = false)
        // Failures count up to Dead on the third. The fourth is only Degraded, because Dead is
        // given at most once a minute; after 60 s more, the next failure is Dead again.
        assertEquals(listOf(Degraded, Degraded, Dead, Degraded), List(4) { monitor.refresh() })
        app.advance(60_000)
        assertEquals(Dead, monitor.refresh())

        probeTarget(up = true)
        // Healthy clears the failure count. The three failures after it stay Degraded, since a
        // minute has not passed since the last Dead.
        assertEquals(Healthy, monitor.refresh())
        probeTarget(up = false)
        assertEquals(listOf(Degraded, Degraded, Degraded), List(3) { monitor.refresh() })
        monitor.stop()
        assertEquals(HealthState.Unknown, monitor.state.value)
        // After stop (state Unknown), three failures give Dead on the third again, so stop clears
        // the count and the once-a-minute limit.
        assertEquals(listOf(Degraded, Degraded, Dead), List(3) { monitor.refresh() })
    }
}
