/*
 * Disconnects the service, then runs the profile's stop task on the main thread once disconnect
 * returns.
 */
package app.vpn

import com.drarirel.app.vpn.XrayVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun disconnectXrayCoroutine(
    service: XrayVpnService,
    profileId: Int
) {
    service.disconnect()
    withContext(Dispatchers.Main) { xrayStopTask(service, profileId) }
}
