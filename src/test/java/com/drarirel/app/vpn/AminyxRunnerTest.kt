/*
 * Runs AminyxRunner.start and stop under Robolectric with ShadowVpnBuilder, while a DatagramSocket
 * on loopback plays the exit server. Each runner call goes through ServiceSystem.run; its deliver
 * flag and its actions list let one test keep the service from ever getting ready and read the
 * last action sent. Results are read from AminyxVpnService's transportReady and failedAttempt
 * flows, from runner.readStats and from DrariRelService.engineError. Before each test the shared
 * DrariRelService state is reset to Disconnected.
 */
package com.drarirel.app.vpn

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.vpn.ConnectionState
import app.vpn.ProtocolConfig
import app.vpn.VpnProtocol
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** AminyxRunner driving AminyxVpnService and the stand-in tunnel against an exit on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class], instrumentedPackages = ["com.drarirel.app.vpn"])
class AminyxRunnerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val system = ServiceSystem()
    private val runner = AminyxRunner()

    /**
     * Builds an Aminyx config with id "s1", display name "Aminyx 1", the given JSON and no extra
     * values.
     */
    private fun config(json: String) = ProtocolConfig("s1", "Aminyx 1", json, VpnProtocol.Aminyx, emptyMap<String, String>())

    @Before
    fun reset() = DrariRelService.updateState(ConnectionState.Disconnected)

    @Test
    fun startIsReadyWithTheTunnelUpAndCountsWhatTheExitSends() {
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { exit ->
            // The exit answers the credential the tunnel opens with.
            thread {
                // One receive of at most 64 bytes; the reply goes back to the address that first
                // datagram came from.
                val hello = DatagramPacket(ByteArray(64), 64)
                exit.receive(hello)
                exit.send(DatagramPacket("welcome".toByteArray(), 7, hello.socketAddress))
            }
            assertTrue(system.run { runner.start(config("""{"server":"127.0.0.1:${exit.localPort}","credential":"c1"}"""), context) })
            assertTrue(AminyxVpnService.transportReady.value)
            val deadline = System.nanoTime() + 2_000_000_000L
            // Polls every 20 ms, for up to 2 s, until the stats report a recent handshake.
            while (runner.readStats()?.hasRecentHandshake != true && System.nanoTime() < deadline) Thread.sleep(20)
            // 7 is the length of "welcome", and the 2 sent bytes match the two bytes of the
            // credential "c1".
            assertEquals(7L, runner.readStats()!!.rxBytes)
            assertEquals(2L, runner.readStats()!!.txBytes)

            // After stop the runner is inactive, the transport is no longer ready, and readStats
            // returns null.
            system.run { runner.stop(context) }
            assertFalse(runner.isActive)
            assertFalse(AminyxVpnService.transportReady.value)
            assertNull(runner.readStats())
        }
    }

    @Test
    fun aConfigWithoutAServerFailsThisAttempt() {
        // "{}" names no server, so start returns false, counts a failed attempt and sets an engine
        // error that starts with "aminyx:".
        assertFalse(system.run { runner.start(config("{}"), context) })
        assertTrue(AminyxVpnService.failedAttempt.value > 0)
        assertTrue(DrariRelService.engineError!!.startsWith("aminyx:"))
        assertFalse(AminyxVpnService.transportReady.value)
    }

    @Test
    fun aServiceThatNeverGetsReadyTimesOutAndIsToldToDisconnect() {
        // With deliver off the runner's start returns false, the last action recorded is the
        // Aminyx DISCONNECT, and the engine error reads the timeout text.
        system.deliver = false
        assertFalse(system.run { runner.start(config("{}"), context) })
        assertEquals("com.drarirel.app.vpn.aminyx.DISCONNECT", system.actions.last())
        assertEquals("timeout waiting for transport", DrariRelService.engineError)
    }
}
