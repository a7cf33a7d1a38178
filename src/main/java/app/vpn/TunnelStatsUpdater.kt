package app.vpn

import com.drarirel.app.vpn.DrariRelService
import kotlinx.coroutines.delay

/** After [delayMs], copies the current tunnel stats into the debug info if the tunnel is still up. */
internal suspend fun DrariRelService.updateTunnelStats(delayMs: Long) {
    delay(delayMs)
    // The tunnel may have gone down during the delay; then debug info is left untouched.
    if (!tunnelActive) return
    val stats = readTunnelStats()
    DrariRelService._debugInfo.value = DrariRelService._debugInfo.value.copy(tunnelStats = stats.summary)
}
