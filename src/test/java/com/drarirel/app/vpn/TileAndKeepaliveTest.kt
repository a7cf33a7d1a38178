/*
 * Drives the quick-settings tile and the keepalive work from the connection state that
 * DrariRelService holds. Each test sets that state directly, then polls until the tile or
 * WorkManager reflects it, running the main looper between checks so posted updates are delivered.
 */
package com.drarirel.app.vpn

import android.os.Looper
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.account.EntitlementCache
import app.subscription.EntitlementState
import app.vpn.ConnectionState
import app.vpn.VpnConnectionManager
import com.drarirel.app.DrariRelApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class TileAndKeepaliveTest {
    private val app = ApplicationProvider.getApplicationContext<DrariRelApp>()
    private val manager get() = app.component.vpnConnectionManagerProvider.get() as VpnConnectionManager

    /**
     * The connection state lives on DrariRelService, not on the test instance, so each test resets
     * it. A null prepare result makes VpnService.prepare report consent as already given.
     */
    @Before
    fun disconnected() {
        DrariRelService.updateState(ConnectionState.Disconnected)
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * Waits up to five seconds of wall time, idling the main looper and sleeping 20 ms between
     * checks; the assertion fails with the label once the deadline passes.
     */
    private fun await(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out waiting: $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun tileFollowsTheStateAndATapConnectsOrDisconnects() {
        val tile = Robolectric.buildService(DrariRelTileService::class.java).create().get()
        tile.onStartListening()
        await("inactive tile") { tile.qsTile.state == Tile.STATE_INACTIVE }
        assertEquals("Отключено", tile.qsTile.subtitle)

        DrariRelService.updateState(ConnectionState.Connected)
        await("active tile") { tile.qsTile.state == Tile.STATE_ACTIVE && tile.qsTile.subtitle == "Подключено" }

        tile.onClick()
        await("disconnected by the tap") { DrariRelService.connectionState.value == ConnectionState.Disconnected }

        // With access, a tap on a disconnected tile starts a connect.
        (app.component.entitlementCacheProvider.get() as EntitlementCache).update(EntitlementState.Active, System.currentTimeMillis() + 60_000)
        // With a fresh entitlement cached, the tap moves the state to Connecting before it
        // returns, so no wait is needed here.
        tile.onClick()
        assertEquals(ConnectionState.Connecting, DrariRelService.connectionState.value)
        // Stops the connect the tap started, so it does not run on past the test.
        manager.stop()
    }

    @Test
    fun keepaliveIsScheduledOnConnectedAndCancelledOnStop() {
        // The synchronous executor runs enqueue and cancel inline, so work states change without
        // background threads.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val work = WorkManager.getInstance(app)
        fun keepalive() = work.getWorkInfosForUniqueWork("somon_vpn_keepalive").get()
        val manager = manager
        DrariRelService.updateState(ConnectionState.Connected)
        // Passes as soon as any unique work under the keepalive name is enqueued after the state
        // turns Connected.
        await("keepalive scheduled") { keepalive().any { it.state == WorkInfo.State.ENQUEUED } }
        manager.stop()
        // Note that all() is true on an empty list, so this also passes if no work info remains.
        await("keepalive cancelled") { keepalive().all { it.state == WorkInfo.State.CANCELLED } }
    }
}
