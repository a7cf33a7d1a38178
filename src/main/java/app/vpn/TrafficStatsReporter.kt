/*
 * Pushes tunnel traffic counters to the service state every two seconds while the VPN service
 * runs, after a two-second warmup.
 */
package app.vpn

import com.drarirel.app.vpn.DrariRelService
import com.drarirel.app.vpn.Tun2SocksEngine
import com.drarirel.app.vpn.XrayVpnService
import kotlinx.coroutines.delay

class TrafficStatsReporter(private val service: XrayVpnService) {
    suspend fun run() {
        if (!service.running) return

        val warmupDelay = 2000L
        delay(warmupDelay)

        while (service.running) {
            Tun2SocksEngine.getStats()?.let { stats ->
                if (stats.size >= 2) {
                    // Index 1 is read as received bytes and index 0 as sent bytes; fewer than two
                    // entries skips the update.
                    val rx = stats[1]
                    val tx = stats[0]
                    DrariRelService.updateTraffic(
                        downloadBytes = rx,
                        uploadBytes = tx,
                    )
                }
            }
            if (!service.running) return
            delay(2000)
        }
    }
}
