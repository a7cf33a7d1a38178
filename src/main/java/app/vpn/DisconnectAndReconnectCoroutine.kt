/*
 * Disconnects the service, passing false, then hands reconnection for the same profile to the main
 * thread.
 */
package app.vpn

import com.drarirel.app.vpn.XrayVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun disconnectAndReconnectCoroutine(
    service: XrayVpnService,
    profileId: Int
) {
    service.disconnect(false)
    withContext(Dispatchers.Main) { reconnectXray(service, profileId) }
}
