/*
 * Refreshes the server list, then runs a smart connect with the current network type and the
 * stored servers and premium configs. Cancellation propagates, while any other exception is logged
 * and marks the service state Failed.
 */
package app.vpn

import android.util.Log
import com.drarirel.app.vpn.DrariRelService
import java.util.concurrent.CancellationException

class HeadlessConnector(private val manager: VpnConnectionManager) {
    suspend fun run() {
        try {
            manager.refreshServers()
            manager.smartConnectEngine.connect(
                networkType = manager.currentNetworkType(),
                servers = manager.serverStore.loadServers(),
                premiumConfigs = manager.serverStore.loadPremiumConfigs(),
            )
        } catch (ex: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a failed connect.
            throw ex
        } catch (e: Exception) {
            Log.w("VpnConnectionManager", "Headless connect failed", e)
            DrariRelService.updateState(ConnectionState.Failed)
        }
    }
}
