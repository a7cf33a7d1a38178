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
import net.syrovel.NetworkMonitorCallback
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

    @JvmField
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Starts true, so consumers read "online" until startMonitoring or a callback sets the real
     * value.
     */
    @JvmField
    val hasNetwork = MutableStateFlow(true)
    val hasNetworkFlow: StateFlow<Boolean> = hasNetwork.asStateFlow()

    /**
     * Stays 0 until the first non-VPN onAvailable.
     */
    @JvmField
    val lastSeenAt = MutableStateFlow(0L)
    val lastSeenAtFlow: StateFlow<Long> = lastSeenAt.asStateFlow()

    @JvmField
    val transport = MutableStateFlow(NetworkType.OTHER)
    val transportFlow: StateFlow<NetworkType> = transport.asStateFlow()

    /** Timestamp (ms) of the last confirmed transport switch */
    private val _switchedAt = MutableStateFlow(0L)
    val switchedAtFlow: StateFlow<Long> = _switchedAt.asStateFlow()

    /** Timestamp (ms) of the last network change seen by the callback. */
    @JvmField
    @Volatile
    var lastChangeMillis: Long = 0L

    // Track ALL usable, non-VPN networks. Guarded by `synchronized`.
    @JvmField
    val activeNetworks = LinkedHashMap<Network, NetworkCapabilities>()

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
        val preferred = if (validated.isNotEmpty()) validated else nets
        // WiFi wins over cellular. With validated WiFi and validated cellular both tracked, the
        // result is WIFI.
        return when {
            preferred.any { it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) } -> NetworkType.WIFI
            preferred.any { it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) } -> NetworkType.CELLULAR
            preferred.isNotEmpty() -> NetworkType.OTHER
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

    /** The monitor's callback: NetworkMonitorCallback kind 1 updates the flows above from its events. */
    private val networkCallback = NetworkMonitorCallback(1, this)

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
    fun captureCurrentFingerprint(): String? = "${transport.value.name}@${lastSeenAt.value}"

    /** Whether a usable non-VPN network is up right now. */
    fun isReachable(): Boolean = hasNetwork.value && transport.value != NetworkType.NONE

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
            hasNetwork.value = startNet != null
            if (startNet != null) {
                transport.value = transportOf(startNet)
            } else {
                transport.value = NetworkType.NONE
            }
            Log.i(TAG, "Network monitoring started, type=${transport.value}")
        } catch (e: Exception) {
            // On failure the flows keep their earlier values and no callbacks arrive.
            Log.w(TAG, "Failed to register network callback", e)
        }
    }

    companion object {
        private const val TAG = "NetworkMonitor"

        @JvmStatic
        fun computeTransport(monitor: NetworkMonitor): NetworkType = monitor.computeTransport()

        @JvmStatic
        fun onTransportSwitch(monitor: NetworkMonitor, from: NetworkType, to: NetworkType, now: Long, reason: String) =
            monitor.onTransportSwitch(from, to, now, reason)
    }
}
