package app.dns

import app.api.AddressBookAccess
import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Resolves through DNS-over-HTTPS, then through the system resolver, and when both fail answers
 * with the addresses the host resolved to last time. Every successful answer is remembered.
 */
class BootstrapIpFallbackDns(
    private val doh: Dns,
    private val resolver: () -> Dns,
    private val addressBook: AddressBookAccess,
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val first = runCatching { doh.lookup(hostname) }
        val found = first.recoverCatching { resolver().lookup(hostname) }
        found.getOrNull()?.takeIf { it.isNotEmpty() }?.let {
            addressBook.remember(hostname, it)
            return it
        }
        return addressBook.lookup(hostname).ifEmpty {
            throw UnknownHostException("$hostname: ${found.exceptionOrNull()?.message ?: "no address"}")
        }
    }
}
