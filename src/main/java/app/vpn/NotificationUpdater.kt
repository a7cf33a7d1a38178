/*
 * Refreshes the foreground notification about once a minute while the service runs.
 */
package app.vpn

import com.drarirel.app.vpn.XrayVpnService
import kotlinx.coroutines.delay

class NotificationUpdater(private val service: XrayVpnService) {
    suspend fun run() {
        while (service.running) {
            delay(60_000)
            // Rechecked after sleeping so a stopped service is left alone.
            if (service.running) {
                service.updateForegroundNotification()
            }
        }
    }
}
