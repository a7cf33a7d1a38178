package app.connect

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

/** The catalog the app works from, in memory; updates are also stored. */
class ServerRegistry(context: Context, private val credentials: ProxyCredentials) {
    private val catalog = MutableStateFlow<List<ServerEntry>>(emptyList())

    fun servers(): List<ServerEntry> = catalog.value

    fun allServers(): List<ServerEntry> = catalog.value

    fun replaceAll(servers: List<ServerEntry>) {
        catalog.value = servers
    }

    fun updateServers(servers: List<ServerEntry>) {
        catalog.value = servers
        credentials.save(servers)
    }
}
