package app.api

import app.addressbook.AddressBookStore
import java.net.InetAddress

/** A user of the address book: kind 1 is the DNS fallback, kind 3 the API client. */
class AddressBookAccess(val kind: Int, private val store: AddressBookStore) {
    fun lookup(host: String): List<InetAddress> = store.addresses(host)

    fun remember(host: String, addresses: List<InetAddress>) = store.remember(host, addresses)
}
