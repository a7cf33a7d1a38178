package com.drarirel.app.vpn

import app.connect.SmartConnectStore
import app.vpn.ConnectFailed
import app.vpn.ConnectionState
import app.vpn.NetworkType
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * J6: the engine's failover rules on Wi-Fi against the backend stand-in, with some of fi-1's
 * configs broken. The connects run on a test dispatcher, so the pauses between attempts take no time.
 */
@RunWith(RobolectricTestRunner::class)
class SmartConnectRulesTest {
    private lateinit var harness: ConnectHarness
    private lateinit var engine: SmartConnectEngine
    private lateinit var store: SmartConnectStore

    private fun start(edit: (JSONObject) -> Unit) {
        harness = ConnectHarness(StandInBackend(paid = true) { data -> edit(data.server("fi-1")) })
        engine = harness.start().smartConnectEngine
        store = harness.app.component.smartConnectStoreProvider.get() as SmartConnectStore
    }

    @After
    fun stop() = harness.stop()

    /** Drops fi-1's VLESS config and makes the others fail to parse. */
    private fun JSONObject.breakConfigs() = getJSONObject("configs").run {
        remove("vless")
        keys().asSequence().toList().forEach { put(it, getString(it).replace(Regex("PrivateKey = .*"), "PrivateKey = ?")) }
    }

    private fun connect(): Boolean {
        var connected = false
        runTest { connected = engine.connect(NetworkType.WIFI) }
        return connected
    }

    private fun stat(server: String, key: String) = store.prefs.all[SmartConnectStore.statsPrefix("wifi", server) + key]

    private fun autoOrder() = runBlocking { engine.selectAutoServers(NetworkType.WIFI) }.map { it.id }

    @Test
    fun failsOverToTheNextServerAndBansTheOneThatFailed() {
        start { it.remove("hints"); it.breakConfigs() }
        // One earlier failure: the two of this run make three in a row, which bans.
        store.prefs.edit().putInt(SmartConnectStore.statsPrefix("wifi", "fi-1") + "consecutive_failures", 1).apply()
        assertTrue(connect())
        assertEquals("de-1", engine.getActiveServerId())
        assertEquals(2, stat("fi-1", "failure_count"))
        assertTrue(stat("fi-1", "banned_until_ms") as Long > System.currentTimeMillis())
        assertEquals(setOf("de-1", "nl-1"), autoOrder().toSet())

        waitUntil("success recorded") { stat("de-1", "success_count") == 1 }
        assertEquals(100f, stat("de-1", "avg_health"))
        assertTrue(stat("de-1", "avg_connect_ms") is Int)
        val until = System.currentTimeMillis() + 60_000
        store.prefs.edit().putLong(SmartConnectStore.statsPrefix("wifi", "de-1") + "banned_until_ms", until)
            .putLong(SmartConnectStore.statsPrefix("wifi", "nl-1") + "banned_until_ms", until).apply()
        assertEquals(setOf("fi-1", "de-1", "nl-1"), autoOrder().toSet())
    }

    @Test
    fun triesThePortVariantThenTheMtuVariant() {
        // The base config's MTU is out of range; the port variant keeps it, the MTU variants replace it.
        start { it.getJSONObject("configs").run { put("wireguard", getString("wireguard").replace("MTU = 1380", "MTU = 70000")) } }
        assertTrue(connect())
        val last = store.loadServer(NetworkType.WIFI)!!
        assertEquals("fi-1/wireguard/192.0.2.10:51820/1280/udp", last.profileId)
        assertEquals(2, stat("fi-1", "rotations"))
    }

    @Test
    fun stopsAfterSixAttempts() {
        // fi-1 alone offers seven failing variants (three WireGuard, four AmneziaWG).
        start { it.breakConfigs() }
        assertFalse(connect())
        assertEquals(6, stat("fi-1", "failure_count"))
        assertEquals(null, stat("de-1", "failure_count"))
        assertEquals(ConnectionState.Failed, DrariRelService.connectionState.value)
        assertEquals("attempts=6, tried=6", DrariRelService.debugInfo.value.lastErrorDetail)
        assertEquals(ConnectFailed("Не удалось подключиться: все маршруты недоступны", false), engine.getStatus().value)
    }
}
