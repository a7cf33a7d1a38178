/*
 * Checks every five seconds, after an initial five-second wait, for a tunnel that stopped while
 * the service is running and not starting or stopping; on finding one it reports, releases the
 * interface on the main thread and exits.
 */
package app.vpn

import android.util.Log
import com.drarirel.app.vpn.AminyxVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun tunnelWatchdogCoroutine(service: AminyxVpnService) {
    delay(5000)
    while (true) {
        val tunnel = service.tunnel
        val stillRunning = tunnel?.isRunning() ?: false
        // A null tunnel never triggers this.
        if (service.running && !service.starting && !service.stopRequested && tunnel != null && !stillRunning) {
            Log.w("AminyxVpnService", "Aminyx tunnel ended on its own — releasing the interface so DNS recovers")
            ErrorReporter.report("aminyx_tunnel_ended_unasked", IllegalStateException("native session stopped while the service was up"))
            withContext(Dispatchers.Main) { releaseAminyxInterface(service) }
            return
        }
        delay(5000)
    }
}
