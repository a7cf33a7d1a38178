package app.vpn

import app.connect.ServerEntry
import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide hints for the engine: the best server and protocol seen so far, and the latest catalog. */
object RuntimeRegistry {
    val currentBestServer = MutableStateFlow<ServerEntry?>(null)
    val currentBestProtocol = MutableStateFlow<String?>(null)
    val latestAvailableServers = MutableStateFlow<List<ServerEntry>>(emptyList())
}
