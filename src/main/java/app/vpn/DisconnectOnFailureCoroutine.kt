/*
 * Asks the smart-connect engine to disconnect. If that throws, it logs the failure and forces the
 * service state to Disconnected itself.
 */
package app.vpn

import android.util.Log
import com.drarirel.app.vpn.DrariRelService
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

internal class DisconnectOnFailureCoroutine(
    private val manager: VpnConnectionManager,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            manager.smartConnectEngine.disconnect()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("VpnConnectionManager", "Surface disconnect failed", e)
            DrariRelService.updateState(ConnectionState.Disconnected)
        }
    }
}
