/*
 * Reports whether the backend is reachable, using the manager's recent reachability marker when it
 * is fresh and otherwise asking the network monitor.
 */
package app.vpn

import app.connect.SyncMarker

internal class CachedConnectivityCoroutine(
    private val manager: VpnConnectionManager,
) : suspend () -> Boolean {

    override suspend fun invoke(): Boolean {
        val marker: SyncMarker = manager.backendReachability
        val now: Long = System.currentTimeMillis()
        var cached: Boolean? = null
        // A cached result is reused for up to two minutes.
        if (marker.timestamp != 0L) {
            val age: Long = now - marker.timestamp
            // A zero timestamp means nothing is cached. A negative age, with the clock behind the
            // stamp, also falls through to a live check.
            if (0L <= age && age <= 120000L) {
                cached = marker.reachable
            }
        }
        return cached ?: manager.networkMonitor.isReachable()
    }
}
