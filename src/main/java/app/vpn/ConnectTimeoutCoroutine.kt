/*
 * Runs the service's connect with a 15-second limit, then, unless it returned true, stops the
 * session on the main thread.
 */
package app.vpn

import android.util.Log
import com.drarirel.app.vpn.XrayVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun connectTimeoutCoroutine(
    service: XrayVpnService,
    profileId: Int
) {
    val connected = withTimeoutOrNull(15_000) { service.connect() }
    service.connectInProgress = false
    if (connected != true) {
            // Null means the timeout fired; a plain false stops the session without reporting.
            if (connected == null) {
                Log.e("XrayVpnService", "VLESS connect timed out")
                service.fail("Connect timed out")
            }
            withContext(Dispatchers.Main) { xrayStopSession(service, profileId) }
        }
}
