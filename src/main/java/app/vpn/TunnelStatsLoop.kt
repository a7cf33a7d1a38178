/*
 * Polls tunnel stats every two seconds; the check after each delay skips the read once the tunnel
 * goes inactive.
 */
package app.vpn

import com.drarirel.app.vpn.DrariRelService
import kotlinx.coroutines.delay

internal suspend fun tunnelStatsLoop(service: DrariRelService) {
    while (service.tunnelActive) {
        delay(2000)
        if (service.tunnelActive) {
            service.readTunnelStats()
        }
    }
}
