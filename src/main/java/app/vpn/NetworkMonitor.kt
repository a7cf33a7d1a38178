package app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timing.Debouncer

/**
 * Monitors network connectivity and exposes it as state flows,
 * including transport switches (WiFi <-> Cellular).
 *
 * All usable, non-VPN networks are tracked and the effective transport is
 * computed from their capabilities, preferring VALIDATED ones. Transport
 * switches that follow the last one within the debounce window are coalesced.
 */
class NetworkMonitor(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Starts true, so consumers read "online" until startMonitoring or a callback sets the real
     * value.
     */
    private val _hasNetwork = MutableStateFlow(true)
    val hasNetworkFlow: StateFlow<Boolean> = _hasNetwork.asStateFlow()

    /**
     * Stays 0 until the first non-VPN onAvailable.
     */
    private val _lastSeenAt = MutableStateFlow(0L)
    val lastSeenAtFlow: StateFlow<Long> = _lastSeenAt.asStateFlow()

    private val _transport = MutableStateFlow(NetworkType.OTHER)
    val transportFlow: StateFlow<NetworkType> = _transport.asStateFlow()

    /** Timestamp (ms) of the last confirmed transport switch */
    private val _switchedAt = MutableStateFlow(0L)
    val switchedAtFlow: StateFlow<Long> = _switchedAt.asStateFlow()

    /** Timestamp (ms) of the last network change seen by the callback. */
    @Volatile
    var lastChangeMillis: Long = 0L
        private set

    // Track ALL usable, non-VPN networks. Guarded by `synchronized`.
    private val activeNetworks = LinkedHashMap<Network, NetworkCapabilities>()

    // Coalesces transport switches that come within windowMillis of the last
    // recorded one; a coalesced switch is only logged.
    private val debounce = Debouncer().apply { windowMillis = 2_000L }

    /** The effective usable transport over the tracked networks. */
    private fun computeTransport(): NetworkType {
        // Copy under the lock and filter outside it, so capability checks never hold the lock that
        // the callbacks take.
        val nets = synchronized(activeNetworks) { activeNetworks.values.toList() }
            .filter {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        // Prefer VALIDATED networks; fall back to whatever usable exists.
        val validated = nets.filter { it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
        // Unvalidated networks still count: an unvalidated WiFi with nothing validated gives WIFI,
        // not NONE.
        val use = if (validated.isNotEmpty()) validated else nets
        // WiFi wins over cellular. With validated WiFi and validated cellular both tracked, the
        // result is WIFI.
        return when {
            use.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) } -> NetworkType.WIFI
            use.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) } -> NetworkType.CELLULAR
            use.isNotEmpty() -> NetworkType.OTHER
            else -> NetworkType.NONE
        }
    }

    /**
     * Records a transport switch in [switchedAtFlow], unless it comes within
     * the debounce window of the last recorded one.
     */
    private fun onTransportSwitch(from: NetworkType, to: NetworkType, now: Long, reason: String) {
        val last = debounce.lastMillis
        // The window runs from the last recorded switch. With the last at 10_000, a switch at
        // 11_500 is coalesced and one at 12_000 is recorded.
        if (last != null && now - last < debounce.windowMillis) {
            Log.i(TAG, "Transport switch ($reason) $from -> $to coalesced")
            // The caller has already updated transportFlow, so a coalesced switch leaves only
            // switchedAtFlow unchanged.
            return
        }
        // Only recorded switches move the window. With 10_000 recorded, 11_500 coalesced and
        // 12_500 arriving, 12_500 is recorded.
        debounce.lastMillis = now
        Log.i(TAG, "Transport switch ($reason): $from -> $to")
        _switchedAt.value = now
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Log.d(TAG, "Network available: $network")
            // No capabilities means nothing is tracked for this network.
            val caps = connectivityManager.getNetworkCapabilities(network) ?: return
            // Skip VPN networks (our own tun or any other VPN app's).
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return

            synchronized(activeNetworks) {
                activeNetworks[network] = caps
            }
            _hasNetwork.value = true
            _lastSeenAt.value = System.currentTimeMillis()
            lastChangeMillis = System.currentTimeMillis()
            Log.i(TAG, "Network online ($network), type=${transportOf(network)}")

            val effective = computeTransport()
            val prev = _transport.value
            _transport.value = effective
            // A second WiFi joining while already on WiFi lands here and records no switch.
            if (effective == prev) {
                // The effective transport did not change -> not a real handover.
                return
            }
            onTransportSwitch(prev, effective, System.currentTimeMillis(), "availableAt")
        }

        override fun onCapabilitiesChanged(network: Network, nc: NetworkCapabilities) {
            if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
            // Only act if a tracked network's transport info or VALIDATED
            // status changed.
            val prev = synchronized(activeNetworks) {
                // Only networks added in onAvailable are updated. put returns the old capabilities
                // used for the comparison below.
                if (activeNetworks.containsKey(network)) activeNetworks.put(network, nc) else null
            } ?: return // not a tracked usable network; ignore
            // Other capability changes, such as bandwidth, are dropped before recomputing.
            if (prev.transportInfo == nc.transportInfo &&
                prev.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ==
                nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                return
            }
            lastChangeMillis = System.currentTimeMillis()
            val effective = computeTransport()
            val previous = _transport.value
            _transport.value = effective
            if (effective == previous) return
            onTransportSwitch(previous, effective, System.currentTimeMillis(), "onChanged")
        }

        override fun onLost(network: Network) {
            Log.d(TAG, "Network lost: $network")
            synchronized(activeNetworks) { activeNetworks.remove(network) }
            // This reads the system default network, not activeNetworks. When it is null,
            // transport goes straight to NONE with no switch recorded.
            val hasNetwork = connectivityManager.activeNetwork != null
            _hasNetwork.value = hasNetwork
            lastChangeMillis = System.currentTimeMillis()
            if (!hasNetwork) {
                _transport.value = NetworkType.NONE
                Log.i(TAG, "All networks lost")
            } else {
                // An underlying network dropped but another is still up:
                // recompute the effective transport so a real switch (e.g. WiFi -> LTE)
                // is surfaced; a same-class hand-off collapses to a no-op.
                val effective = computeTransport()
                val previous = _transport.value
                _transport.value = effective
                if (effective != previous) {
                    onTransportSwitch(previous, effective, System.currentTimeMillis(), "onLost")
                }
            }
        }
    }

    fun transportOf(network: Network): NetworkType {
        // Unknown capabilities map to OTHER, never NONE.
        val caps = connectivityManager.getNetworkCapabilities(network) ?: return NetworkType.OTHER
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
            else -> NetworkType.OTHER
        }
    }

    /** A cheap identity of the current underlying network: its transport and when it was last seen. */
    fun captureCurrentFingerprint(): String? = "${_transport.value.name}@${_lastSeenAt.value}"

    /** Whether a usable non-VPN network is up right now. */
    fun isReachable(): Boolean = _hasNetwork.value && _transport.value != NetworkType.NONE

    fun startMonitoring() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        try {
            // Fresh monitoring session: drop any coalescing state carried over
            // from a previous start so the first real switch is never suppressed.
            debounce.lastMillis = null
            connectivityManager.registerNetworkCallback(request, networkCallback)

            // Callbacks arrive later, so the initial transport comes from the default network
            // instead of the still-empty map.
            val startNet = connectivityManager.activeNetwork
            _hasNetwork.value = startNet != null
            if (startNet != null) {
                _transport.value = transportOf(startNet)
            } else {
                _transport.value = NetworkType.NONE
            }
            Log.i(TAG, "Network monitoring started, type=${_transport.value}")
        } catch (e: Exception) {
            // On failure the flows keep their earlier values and no callbacks arrive.
            Log.w(TAG, "Failed to register network callback", e)
        }
    }

    companion object {
        private const val TAG = "NetworkMonitor"
    }
}
