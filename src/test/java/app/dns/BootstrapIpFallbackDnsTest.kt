/*
 * Checks the resolver chain for API hosts. A DoH resolver is tried first, then a system resolver
 * built on demand, and last the addresses an AddressBookStore remembered. Each successful answer
 * is written to the book. dns() wraps a function as an OkHttp Dns, so each step can be made to
 * answer or throw.
 */
package app.dns

import androidx.test.core.app.ApplicationProvider
import app.addressbook.AddressBookStore
import app.api.AddressBookAccess
import com.drarirel.app.BackendRule
import com.drarirel.app.DrariRelApp
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.UnknownHostException

private fun dns(answer: (String) -> List<InetAddress>) = object : Dns {
    override fun lookup(hostname: String) = answer(hostname)
}

@RunWith(RobolectricTestRunner::class)
class BootstrapIpFallbackDnsTest {
    @get:Rule
    val backend = BackendRule()

    private val component get() = ApplicationProvider.getApplicationContext<DrariRelApp>().component
    private val addressBook get() = component.addressBookStoreProvider.get() as AddressBookStore

    @Test
    fun sharedClientReachesAPrivateNameThroughTheSystemResolver() {
        // The DoH endpoint is the test-wide closed loopback port; DoH refuses "localhost" anyway.
        val client = component.okHttpClientProvider.get() as OkHttpClient
        val url = backend.url.replace("127.0.0.1", "localhost") + "/config/remote"
        client.newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) }
        // The system resolver's answer is remembered in the address book.
        assertTrue(InetAddress.getByName("127.0.0.1") in addressBook.addresses("localhost"))
    }

    @Test
    fun dohThenSystemThenRememberedAddresses() {
        val a = InetAddress.getByName("192.0.2.1")
        val b = InetAddress.getByName("192.0.2.2")
        val fails = dns { throw UnknownHostException(it) }
        val book = AddressBookAccess(1, addressBook)
        var systemAsked = 0
        // Each resolver built by answers counts its lookups in systemAsked.
        val answers = { list: List<InetAddress> -> dns { systemAsked++; list } }

        assertEquals(listOf(a), BootstrapIpFallbackDns(dns { listOf(a) }, { answers(listOf(b)) }, book).lookup("api.example"))
        // DoH answered, so the system resolver was never built or asked.
        assertEquals(0, systemAsked)
        assertEquals(listOf(a), addressBook.addresses("api.example"))

        // DoH fails, so the system answer b is returned and replaces a in the book.
        assertEquals(listOf(b), BootstrapIpFallbackDns(fails, { answers(listOf(b)) }, book).lookup("api.example"))
        assertEquals(listOf(b), addressBook.addresses("api.example"))

        val down = BootstrapIpFallbackDns(fails, { fails }, book)
        // With both resolvers failing, the remembered b comes back, while a host never remembered
        // throws UnknownHostException.
        assertEquals(listOf(b), down.lookup("api.example"))
        assertTrue(runCatching { down.lookup("other.example") }.exceptionOrNull() is UnknownHostException)
    }
}
