/*
 * Runs the Hysteria2, TUIC and VLESS runners through one shared ServiceSystem and checks how
 * XrayVpnService's transportReady flag and DrariRelService's connection state follow each start
 * and stop. Every test loops over the same three runner and link pairs, so a runner is judged only
 * by what start and stop report back. Two cases are covered: a link without a port, and a service
 * that is never delivered, which makes start return false or get cancelled.
 */
package com.drarirel.app.vpn

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.vpn.ConnectionState
import app.vpn.Hysteria2Runner
import app.vpn.ProtocolConfig
import app.vpn.ProtocolRunner
import app.vpn.TuicRunner
import app.vpn.VpnProtocol
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Hysteria2, TUIC and VLESS runners driving XrayVpnService and the stand-in core. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class], instrumentedPackages = ["app.vpn", "com.drarirel.app.vpn"])
class XrayRunnersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val system = ServiceSystem()

    private fun runners(host: String) = listOf(
        Hysteria2Runner() to "hysteria2://pw@$host?sni=hy.example&insecure=1&obfs=salamander&obfs-password=o",
        TuicRunner() to "tuic://uuid:pw@$host?congestion_control=bbr&alpn=h3",
        VlessRunner() to "vless://uuid@$host?security=reality&sni=cdn.example&pbk=key&sid=ab&type=grpc&serviceName=g",
    )

    /**
     * Every runner gets TUIC as the protocol field, so only the link text differs between the
     * three cases.
     */
    private fun config(text: String) = ProtocolConfig("s1", "Test 1", text, VpnProtocol.TUIC, emptyMap<String, String>())

    /**
     * VlessRunner's stop needs the context and the other runners' stop takes none; this picks the
     * right one for each runner.
     */
    private suspend fun ProtocolRunner.stopAll() = if (this is VlessRunner) stop(context) else stop()

    /**
     * The connection state is read through the class rather than an instance, so it is put back to
     * Disconnected before each test.
     */
    @Before
    fun reset() = DrariRelService.updateState(ConnectionState.Disconnected)

    @Test
    fun startIsReadyOnceTheCoreStartsAndStopEndsTheService() {
        for ((runner, link) in runners("127.0.0.1:8443")) {
            assertTrue(system.run { runner.start(config(link), context) })
            assertTrue(XrayVpnService.transportReady.value)
            assertTrue(runner.readStats()!!.hasRecentHandshake)

            system.run { runner.stopAll() }
            assertEquals("com.drarirel.app.vpn.xray.DISCONNECT", system.actions.last())
            assertFalse(XrayVpnService.transportReady.value)
            assertEquals(ConnectionState.Disconnected, DrariRelService.connectionState.value)
            assertFalse(runner.readStats()?.hasRecentHandshake ?: false)
        }
        // This is checked once, after all three runners have stopped, against the single
        // XrayVpnService instance the system holds.
        assertTrue(shadowOf(system.service(XrayVpnService::class.java)).isStoppedBySelf)
    }

    @Test
    fun aConfigWithoutAServerFailsTheStart() {
        // Here the host has no port, so each link lacks a usable server.
        for ((runner, link) in runners("127.0.0.1")) {
            DrariRelService.updateState(ConnectionState.Disconnected)
            assertFalse(system.run { runner.start(config(link), context) })
            assertEquals("Config has no server", DrariRelService.engineError)
            assertFalse(XrayVpnService.transportReady.value)
        }
    }

    @Test
    fun aServiceThatNeverGetsReadyTimesOutAndIsToldToDisconnect() {
        // With delivery off the service never becomes ready, so each start must fail, and a
        // DISCONNECT is still sent afterwards.
        system.deliver = false
        for ((runner, link) in runners("127.0.0.1:8443")) {
            assertFalse(system.run { runner.start(config(link), context) })
            assertEquals("com.drarirel.app.vpn.xray.DISCONNECT", system.actions.last())
        }
    }

    @Test
    fun aHysteria2StartCancelledWhileItWaitsEndsCancelledNotFalse() {
        system.deliver = false
        var returned: Boolean? = null
        // The one-millisecond timeout cancels start while it waits. Because returned is assigned
        // only if start returns, it staying null shows the call ended by cancellation rather than
        // by returning false.
        system.run { withTimeoutOrNull(1) { returned = Hysteria2Runner().start(config(runners("127.0.0.1:8443")[0].second), context) } }
        assertNull(returned)
    }
}
