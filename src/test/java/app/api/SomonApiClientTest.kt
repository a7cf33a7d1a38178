/*
 * Runs the API client and the components around it, all taken from the app's AppComponent, against
 * a local ApiBackend on loopback. BackendRule starts a backend for each test and sets the
 * drarirel.api.base and drarirel.api.hosts properties to its URL. Some tests start further
 * backends and repoint those properties with pointApiAt. Where a test builds a client after
 * repointing, it does so through SwitchingProvider(component, 5, 0). Results are checked as the
 * client's return values and as the events the backend records.
 */
package app.api

import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import app.account.EntitlementCache
import app.account.EntitlementManager
import app.bypass.BypassList
import app.connect.AuthStore
import app.connect.LaunchGateChecker
import app.connect.RemoteConfigStore
import app.di.AppComponent
import app.di.SwitchingProvider
import app.model.DeleteDeviceBadRequest
import app.model.DeleteDeviceNotFound
import app.model.DeleteDeviceRateLimited
import app.model.DeviceDeleted
import app.model.DevicesList
import app.model.DevicesNotFound
import app.model.PaymentError
import app.subscription.EntitlementState
import com.drarirel.app.BackendRule
import com.drarirel.app.DrariRelApp
import com.drarirel.app.data.api.SessionRevokedException
import com.drarirel.app.vpn.standinData
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.ApiBackend
import java.io.IOException

/**
 * A getter, so each access goes through the current test's Robolectric application and its
 * component.
 */
private val component: AppComponent get() = ApplicationProvider.getApplicationContext<DrariRelApp>().component
private val api get() = component.apiClientProvider.get() as SomonApiClient
private val authStore get() = component.authStoreProvider.get() as AuthStore

/** The stand-in's data with [edit] applied, in a file of its own. */
private fun pointApiAt(base: String, hosts: String = base) {
    // Points the app's API at base with hosts as its host list; given one argument, both
    // properties hold the same URL.
    System.setProperty("drarirel.api.base", base)
    System.setProperty("drarirel.api.hosts", hosts)
}

/** Whether the cache grants access after EntitlementManager asked the backend. */
private fun accessAfterRefresh(expected: EntitlementState): Boolean = runBlocking {
    // A token must be stored before refresh, and refresh must report success before the cache is
    // read.
    authStore.setAccessToken("tok-entitlement")
    assertTrue((component.entitlementManagerProvider.get() as EntitlementManager).refresh())
    val cache = component.entitlementCacheProvider.get() as EntitlementCache
    // The state is asserted before access is returned, so a wrong state fails here rather than
    // showing up as a wrong boolean.
    assertEquals(expected, cache.status())
    cache.hasAccess()
}

@RunWith(RobolectricTestRunner::class)
class SomonApiClientTest {
    @get:Rule
    val backend = BackendRule()

    @Test
    fun accountCallsWorkEndToEnd() = runBlocking {
        // This device name is expected back as the only entry of the registered device list, with
        // 3 as its second field.
        Settings.Global.putString(ApplicationProvider.getApplicationContext<DrariRelApp>().contentResolver, "device_name", "Мой Pixel 8")
        val token = "tok-1"
        assertEquals(DevicesList(listOf("Мой Pixel 8"), 3), api.registerDevice(token))
        // The recovery id must be three groups of four uppercase hex digits, e.g. 1A2B-3C4D-5E6F.
        assertTrue(api.fetchRecoveryId(token).matches(Regex("[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}")))
        assertEquals(RemoteConfig(), api.fetchRemoteConfig())
        assertEquals(BypassList(listOf("bank.example", "gov.example", "marketplace.example", "maps.example")), api.fetchBypassList())
        assertEquals(listOf("bank.example", "gov.example", "video.example"),
            JSONObject(api.fetchWhitelistTargets()!!).getJSONArray("targets").let { a -> List(a.length()) { a.getString(it) } })
        // Reads the id of the second entry (index 1) from the raw servers JSON.
        assertEquals("vk-2", JSONObject(api.fetchVkTurnServers(token)!!).getJSONArray("servers").getJSONObject(1).getString("id"))
        api.reportSiteEvent("opened")
        // reportSiteEvent returns nothing to check, so the backend's recorded events are read
        // instead.
        assertEquals(listOf("opened"), backend.backend.events())

        assertEquals(PaymentCreated("p-1", "http://127.0.0.1/pay/p-1"), api.createPlategaPayment("monthly", 1L, "slot-token"))
        assertEquals(Subscribed("http://127.0.0.1/pay/s-2"), api.subscribePlatega("monthly", "plan_monthly"))
        // Subscribing to the same plan again is answered with SubscribeConflict instead of a new
        // payment URL.
        assertEquals(SubscribeConflict, api.subscribePlatega("monthly", "plan_monthly"))

        // DevicesList keeps only names; the slot this install got is read from the raw answer.
        val slot = api.requestOk("account/devices", {
            api.addDeviceHeaders(it)
            it.header("Authorization", "Bearer $token").post("{}".toRequestBody())
        }) { SomonApiClient.readJsonBody(it) }.getJSONArray("devices").getJSONObject(0)
        // Deleting with the slot's own id and token gives DeviceDeleted(0).
        assertEquals(DeviceDeleted(0), api.deleteDevice(slot.getString("slot_id"), slot.getString("slot_token")))
    }

    @Test
    fun workingUrlIsTriedFirstAndFallbackFollowsTheListOrder() = runBlocking {
        val first = backend.backend
        val second = ApiBackend()
        pointApiAt(backend.url, second.start())
        try {
            val port = first.port()
            first.stop()
            api.reportSiteEvent("a") // first URL refuses → the next one answers
            first.start(port)
            api.reportSiteEvent("b") // the one that worked is asked first
            second.stop()
            api.reportSiteEvent("c") // it fails → back to the list order
            // The expected split: a went to second because first was down, b went to second again
            // although first was back, and c went to first once second stopped.
            assertEquals(listOf("a", "b"), second.events())
            assertEquals(listOf("c"), first.events())
        } finally {
            // The rule stops only its own backend, so the extra one is stopped here even when an
            // assertion fails.
            second.stop()
        }
    }

    @Test
    fun defaultHostsAreTriedAsBaseUrlsUntilAnIOException() = runBlocking {
        // With both properties cleared, the client falls back to its built-in host list.
        System.clearProperty("drarirel.api.base")
        System.clearProperty("drarirel.api.hosts")
        try {
            // Nothing here answers primary.example, api1 or api2: the last one tried gives the error.
            val error = runCatching { api.registerDevice("tok") }.exceptionOrNull()
            // The error is put in the assertion message, so a failure shows what was actually
            // thrown.
            assertTrue("$error", error is IOException && "api2.primary.example" in error.message.orEmpty())
        } finally {
            // Restores the rule's backend URL for the rest of the test.
            pointApiAt(backend.url)
        }
    }

    @Test
    fun secondInstallRevokesTheFirstSession() = runBlocking {
        val signal = component.sessionRevokedSignalProvider.get() as SessionRevokedSignal
        // Replaces install_id in the auth store's prefs; commit writes it synchronously, so the
        // next call already sees the new id.
        val install = { id: String -> authStore.prefs.edit().putString("install_id", id).commit() }
        install("install-a")
        api.registerDevice("tok")
        install("install-b")
        // Two installs registering with one token give two device names.
        assertEquals(2, (api.registerDevice("tok") as DevicesList).names.size)

        install("install-a")
        // UNDISPATCHED starts collecting at once, so the collector is already waiting on
        // flow.first() when the revoking call emits.
        val fired = async(start = CoroutineStart.UNDISPATCHED) { signal.flow.first() }
        assertTrue(runCatching { api.registerDevice("tok") }.exceptionOrNull() is SessionRevokedException)
        // The wait is bounded, so a missing signal fails the test instead of hanging it.
        withTimeout(1_000) { fired.await() }
    }

    @Test
    fun httpErrorsMapToResults() = runBlocking {
        // An empty token is answered with DevicesNotFound.
        assertEquals(DevicesNotFound, api.registerDevice(""))

        assertTrue(api.createPlategaPayment("monthly", 7L, "t") is PaymentCreated)
        // Repeating the same payment request gives NotAllowed, and the unknown plan "weekly" gives
        // NotFound.
        assertEquals(PaymentCreateFailed(PaymentError.NotAllowed), api.createPlategaPayment("monthly", 7L, "t"))
        assertEquals(PaymentCreateFailed(PaymentError.NotFound), api.createPlategaPayment("weekly", 7L, "t"))
        // A backend whose data sets payments_enabled to false.
        val disabled = ApiBackend(standinData { it.put("payments_enabled", false) })
        try {
            pointApiAt(disabled.start())
            // This client is built after pointApiAt, while the properties name only the disabled
            // backend.
            val other = SwitchingProvider(component, 5, 0).get() as SomonApiClient
            assertEquals(PaymentCreateFailed(PaymentError.Disabled), other.createPlategaPayment("monthly", 7L, "t"))
        } finally {
            disabled.stop()
        }

        // An empty slot id with a null token is a bad request.
        assertEquals(DeleteDeviceBadRequest, api.deleteDevice("", null))
        // Five NotFound answers in a row; the sixth call on the same slot is rate limited.
        repeat(5) { assertEquals(DeleteDeviceNotFound, api.deleteDevice("slot-9", "t")) }
        assertEquals(DeleteDeviceRateLimited, api.deleteDevice("slot-9", "t"))
    }

    @Test
    fun remoteConfigIsStoredAndFallsBackToDefaults() = runBlocking {
        // The remote config enables aminyx and lists the rule's backend as a fallback API domain.
        val configured = ApiBackend(standinData {
            it.getJSONObject("remote_config").put("aminyx_enabled", true).put("fallback_api_domains", JSONArray().put(backend.url))
        })
        pointApiAt(configured.start())
        val store = component.remoteConfigStoreProvider.get() as RemoteConfigStore
        val gate = component.launchGateCheckerProvider.get() as LaunchGateChecker
        // After the gate check passes, the store reports the flag from the fetched config.
        assertTrue(gate.check())
        assertTrue(store.isAminyxEnabled())

        configured.stop()
        // With the configured backend stopped, fetchRemoteConfig gives the defaults and the gate
        // check fails.
        assertEquals(RemoteConfig(), api.fetchRemoteConfig())
        assertFalse(gate.check())
        // The next client built (next launch) appends the stored fallback domains to its URLs.
        (SwitchingProvider(component, 5, 0).get() as SomonApiClient).reportSiteEvent("via-fallback")
        // The event reaches the rule's backend, which is reachable only as the stored fallback
        // domain.
        assertEquals(listOf("via-fallback"), backend.backend.events())
    }

    @Test
    fun unpaidAccountGetsNoAccess() {
        // An unpaid account ends in EntitlementState.None without access; the paid case below uses
        // a rule whose backend treats every token as paid.
        assertFalse(accessAfterRefresh(EntitlementState.None))
    }
}

@RunWith(RobolectricTestRunner::class)
class PaidEntitlementTest {
    @get:Rule
    val backend = BackendRule(paid = true)

    @Test
    fun paidAccountGetsAccess() {
        assertTrue(accessAfterRefresh(EntitlementState.Active))
    }
}
