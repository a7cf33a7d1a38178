/*
 * Refreshes the subscription every ten minutes for the life of the calling coroutine. Once the
 * entitlement cache reports no access, it sets an error, disconnects through both the manager and
 * the smart-connect engine, and ends the loop.
 */
package app.vpn

import android.util.Log
import com.drarirel.app.R
import kotlinx.coroutines.delay

// Refreshes the subscription every 10 minutes; stops once access is lost.
internal class WatchdogLoop(private val manager: VpnConnectionManager) {
    suspend fun run() {
        while (true) {
            delay(10L * 60L * 1000L)
            // A throwing refresh counts as false, so the loop survives it, and the access check
            // still runs against the cached entitlement.
            val sourceRefreshed = try {
                manager.subscriptionRepository.refresh()
            } catch (e: Exception) {
                false
            }
            val hasAccess = manager.entitlementCache.hasAccess()
            Log.i("VpnConnectionManager", "watchdog refresh ok=$sourceRefreshed hasAccess=$hasAccess status=${manager.entitlementCache.status()}")
            if (!manager.entitlementCache.hasAccess()) {
                manager.errorResState.value = R.string.error_access_required
                manager.disconnect(DisconnectReason.EntitlementLost)
                manager.smartConnectEngine.disconnect()
                break
            }
        }
    }
}
