/*
 * Suspends collecting the service's connection-state flow, handing every state to the observer's
 * connection-state handler.
 */
package app.vpn

import com.drarirel.app.vpn.DrariRelService
import kotlinx.coroutines.CoroutineScope

internal class ConnectionStateWatcherCoroutine(
    private val manager: VpnConnectionManager,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        DrariRelService.connectionState.collect(ConnectionStateObserver(manager, 0))
    }
}
