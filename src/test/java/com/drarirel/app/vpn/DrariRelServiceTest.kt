/*
 * Starts DrariRelService through Robolectric ServiceControllers with ACTION_CONNECT and
 * ACTION_DISCONNECT intents and checks the tunnel it builds from files/wg/somon.conf. The checks
 * cover the connection state, the debugInfo error, the foreground notification and the service
 * stopping itself. GoBackend.VpnService is created before each test and destroyed after it,
 * together with every DrariRelService controller started. The shared state, debugInfo and selected
 * protocol are reset before each test. waitUntil, from the harness file, polls while idling the
 * main looper.
 */
package com.drarirel.app.vpn

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import app.vpn.ConnectionState
import app.vpn.DebugInfo
import app.vpn.VpnProtocol
import com.drarirel.app.DrariRelApp
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.amnezia.awg.backend.GoBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

/** J4: the service's own WireGuard/AmneziaWG tunnel from files/wg/somon.conf. */
@RunWith(RobolectricTestRunner::class)
class DrariRelServiceTest {
    private val app = ApplicationProvider.getApplicationContext<DrariRelApp>()
    /**
     * Creates the wg directory up front, so tests can write or delete the config file directly.
     */
    private val conf = File(app.filesDir, "wg/somon.conf").apply { parentFile!!.mkdirs() }
    private val awgService = Robolectric.buildService(GoBackend.VpnService::class.java)

    /**
     * Tests write this text whole, encoded as UTF-16LE, without its H4 line, or cut before [Peer].
     */
    private val awg = """
        [Interface]
        PrivateKey = C3ubCBJv+jibBWjUFmBUtwpWwciTTEZG4X9uiZYdtcs=
        Address = 10.9.0.2/32
        Jc = 4
        Jmin = 40
        Jmax = 70
        S1 = 52
        S2 = 16
        H1 = 1183958172
        H2 = 2048293014
        H3 = 862135577
        H4 = 1745316201

        [Peer]
        PublicKey = TBumtyIfAS/g4ZSGt09I/nA+7YHxEITqMIAWKxPJkxg=
        AllowedIPs = 0.0.0.0/0
        Endpoint = 192.0.2.10:51821
    """.trimIndent()

    @Before
    fun reset() {
        DrariRelService.updateState(ConnectionState.Disconnected)
        DrariRelService._debugInfo.value = DebugInfo()
        DrariRelService.selectedProtocol.value = VpnProtocol.WireGuard
        awgService.create()
    }

    /**
     * Every controller started is kept, so the After step destroys all of them, including those of
     * failed attempts.
     */
    private val services = mutableListOf<ServiceController<DrariRelService>>()

    @After
    fun stopServices() {
        services.forEach { it.destroy() }
        awgService.destroy()
    }

    private fun intent(action: String) =
        Intent(app, DrariRelService::class.java).setAction(action).putExtra(DrariRelService.EXTRA_SERVER_NAME, "Finland #1")

    /** Starts a new service with ACTION_CONNECT. */
    private fun startConnect() =
        Robolectric.buildService(DrariRelService::class.java, intent(DrariRelService.ACTION_CONNECT)).create().startCommand(0, 1).also { services += it }

    /** Starts a new service with ACTION_CONNECT and waits until the attempt has settled. */
    private fun connect(): ServiceController<DrariRelService> {
        // Resetting first stops the wait below from returning at once on the previous attempt's
        // Connected or Failed.
        DrariRelService.updateState(ConnectionState.Disconnected)
        val controller = startConnect()
        waitUntil("connect settled") {
            DrariRelService.connectionState.value.let { it == ConnectionState.Connected || it == ConnectionState.Failed }
        }
        return controller
    }

    @Test
    fun connectsFromTheConfigFileWithANotificationAndDisconnects() {
        conf.writeText(awg)
        val controller = connect()
        val service = controller.get()
        assertEquals(ConnectionState.Connected, DrariRelService.connectionState.value)
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        // Re-reads the single active notification with id 1001 on each call, so the wait below
        // sees updates.
        val text = { manager.activeNotifications.single { it.id == 1001 }.notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
        // The connecting text is shown first; after it changes the text must read connected with
        // an elapsed time of 00:00.
        waitUntil("connected notification") { text() != "Подключение к Finland #1…" }
        assertEquals("Подключено к Finland #1 · 00:00", text())

        // Sends the disconnect to the same controller as start id 2.
        controller.withIntent(intent(DrariRelService.ACTION_DISCONNECT)).startCommand(0, 2)
        waitUntil("service stopped") { shadowOf(service).isStoppedBySelf }
        assertEquals(ConnectionState.Disconnected, DrariRelService.connectionState.value)
        assertEquals("stopped", DrariRelService.debugInfo.value.state)
    }

    @Test
    fun checksTheConfigFile() {
        // A missing file fails with "Config not found", and the failed service stops itself.
        conf.delete()
        val missing = connect().get()
        assertEquals(ConnectionState.Failed, DrariRelService.connectionState.value)
        assertEquals("Config not found", DrariRelService.debugInfo.value.error)
        waitUntil("failed service stopped") { shadowOf(missing).isStoppedBySelf }

        conf.writeText("")
        connect()
        assertEquals(ConnectionState.Failed, DrariRelService.connectionState.value)
        assertEquals("Config file is empty", DrariRelService.debugInfo.value.error)

        // A UTF-16LE file without a byte-order mark is read as such.
        conf.writeBytes(awg.toByteArray(Charsets.UTF_16LE))
        connect()
        assertEquals(ConnectionState.Connected, DrariRelService.connectionState.value)

        DrariRelService.selectedProtocol.value = VpnProtocol.AmneziaWG
        // With AmneziaWG selected, dropping the H4 line fails the attempt, and the error names the
        // key in lower case.
        conf.writeText(awg.replace(Regex("H4 = .*\n"), ""))
        connect()
        assertEquals(ConnectionState.Failed, DrariRelService.connectionState.value)
        assertEquals("AmneziaWG config missing keys: h4", DrariRelService.debugInfo.value.error)
    }

    @Test
    fun aDisconnectTappedWhileConnectingEndsDisconnectedWhenNoHandshakeCame() {
        conf.writeText(awg.substringBefore("[Peer]")) // no peer, so no handshake ever comes
        val bringingUp = CountDownLatch(1)
        val resume = CountDownLatch(1)
        // Holds the attempt where it brings the tunnel up until the disconnect is done.
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            // Runs on the thread that writes the log line, so that thread is blocked at "Bringing
            // tunnel up" until resume is released or 5 s pass.
            override fun println(line: String?) {
                if ("Bringing tunnel up" in line.orEmpty()) {
                    bringingUp.countDown()
                    resume.await(5, TimeUnit.SECONDS)
                }
            }
        }
        try {
            val controller = startConnect()
            assertTrue(bringingUp.await(5, TimeUnit.SECONDS))
            // The disconnect is handled while the attempt is held, and it completes with stopSelf
            // for start id 2.
            controller.withIntent(intent(DrariRelService.ACTION_DISCONNECT)).startCommand(0, 2)
            waitUntil("disconnect done") { shadowOf(controller.get()).stopSelfId == 2 }
            // Releasing the attempt lets it end with stopSelf for start id 1; its handshake
            // timeout is recorded as the error, yet the state stays Disconnected.
            resume.countDown()
            waitUntil("attempt ended") { shadowOf(controller.get()).stopSelfId == 1 }
        } finally {
            // Runs in finally, so the log stream is restored even when a wait or an assertion
            // fails.
            ShadowLog.stream = null
        }
        assertEquals("WireGuard handshake timed out", DrariRelService.debugInfo.value.error)
        assertEquals(ConnectionState.Disconnected, DrariRelService.connectionState.value)
    }
}
