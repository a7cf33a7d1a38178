/*
 * Disconnects the service, then runs the stop job for the start id on the main thread.
 */
package app.vpn

import com.drarirel.app.vpn.XrayVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restartXrayCoroutine(
    service: XrayVpnService,
    startId: Int
) {
    service.disconnect()
    withContext(Dispatchers.Main) { xrayStopJob(service, startId) }
}
