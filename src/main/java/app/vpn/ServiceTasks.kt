package app.vpn

import android.app.Service
import android.util.Log
import com.drarirel.app.vpn.AminyxVpnService
import com.drarirel.app.vpn.XrayVpnService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// The steps the XrayVpnService and AminyxVpnService coroutines call, over the task classes.

@Suppress("UNCHECKED_CAST")
internal suspend fun xrayStopSession(service: XrayVpnService, startId: Int) =
    coroutineScope(XrayStopSession(service, startId, null) as suspend CoroutineScope.() -> Unit)

@Suppress("UNCHECKED_CAST")
internal suspend fun xrayStopTask(service: XrayVpnService, startId: Int) =
    coroutineScope(XrayStopTask(service, startId, null) as suspend CoroutineScope.() -> Unit)

@Suppress("UNCHECKED_CAST")
internal suspend fun xrayStopJob(service: XrayVpnService, startId: Int) =
    coroutineScope(XrayStopJob(service, startId, null) as suspend CoroutineScope.() -> Unit)

/** Starts a connect of [service] for the start request [startId], bounded by its timeout. */
internal fun reconnectXray(service: XrayVpnService, startId: Int) {
    service.connectInProgress = true
    service.serviceScope.launch { connectTimeoutCoroutine(service, startId) }
}

/**
 * Stops the Aminyx tunnel and gives the TUN interface back, so the system's own routes and DNS
 * apply again, then stops the service.
 */
internal fun releaseAminyxInterface(service: AminyxVpnService) {
    service.watchdog?.cancel()
    service.watchdog = null
    service.tunnel?.stop()
    service.tunnel = null
    try {
        service.tunInterface?.close()
    } catch (e: Exception) {
        Log.w("AminyxVpnService", "Interface close failed", e)
    }
    service.tunInterface = null
    service.running = false
    AminyxVpnService._transportReady.value = false
    service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    service.stopSelf()
}
