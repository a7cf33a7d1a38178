/*
 * Starts the runner with a WireGuard config and reads its stats to see the tunnel come up and go
 * away. A config with no Endpoint line must make start fail.
 */
package com.drarirel.app.vpn

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.vpn.ProtocolConfig
import app.vpn.VpnProtocol
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Udp2RawWgRunnerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val runner = Udp2RawWgRunner()

    private fun config(text: String) = ProtocolConfig("s1", "Test 1", text, VpnProtocol.WireGuard, emptyMap<String, String>())

    private val wg = """
        [Interface]
        PrivateKey = RCsghLjBFZ9oH4/sn7KxU2j1grRhpqzXT3hTVdEhjyQ=
        Address = 10.8.0.2/32

        [Peer]
        PublicKey = q/DTz/R2hBRh1L+S8AbOYM1i0/JQ+bj5nFoL51NXUgU=
        AllowedIPs = 0.0.0.0/0
        Endpoint = 192.0.2.10:4096
    """.trimIndent()

    @Test
    fun wireGuardComesUpThroughTheLocalClientAndStops() = runBlocking {
        assertTrue(runner.start(config(wg), context))
        // A recent handshake is expected right after start returns.
        assertTrue(runner.readStats()!!.hasRecentHandshake)
        runner.stop()
        // After stop, either no stats or stats without a recent handshake pass.
        assertFalse(runner.readStats()?.hasRecentHandshake ?: false)
    }

    @Test
    fun aConfigWithoutAnEndpointFails() = runBlocking {
        // The regex removes the Endpoint line's text and leaves an empty line in its place.
        assertFalse(runner.start(config(wg.replace(Regex("Endpoint.*"), "")), context))
    }
}
