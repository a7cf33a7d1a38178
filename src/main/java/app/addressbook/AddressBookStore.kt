/*
 * Keeps each host's resolved addresses as one comma-joined string in private preferences and
 * parses them back into InetAddress objects, so what remember writes is what addresses later
 * returns.
 */
package app.addressbook

import android.content.Context
import android.content.SharedPreferences
import app.connect.RemoteConfigStore
import java.net.InetAddress

/** The addresses each host last resolved to, kept for when name resolution fails ("somon_address_book"). */
class AddressBookStore(context: Context, remoteConfigStore: RemoteConfigStore) {
    private val prefs: SharedPreferences = context.getSharedPreferences("somon_address_book", Context.MODE_PRIVATE)

    /**
     * A host with nothing stored yields an empty list, because blank pieces are filtered out
     * before parsing.
     */
    fun addresses(host: String): List<InetAddress> =
        prefs.getString(host, null).orEmpty().split(",").filter { it.isNotBlank() }.map { InetAddress.getByName(it) }

    fun remember(host: String, addresses: List<InetAddress>) {
        // An empty list is ignored, so the host's earlier entry stays rather than being replaced
        // by nothing.
        if (addresses.isNotEmpty()) prefs.edit().putString(host, addresses.joinToString(",") { it.hostAddress.orEmpty() }).apply()
    }
}
