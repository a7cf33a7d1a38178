package app.vpn

import com.drarirel.app.vpn.DrariRelService
import kotlinx.coroutines.delay

/** Refreshes the foreground notification once a minute while the tunnel is active. */
internal suspend fun DrariRelService.refreshNotificationWhileActive() {
    while (tunnelActive) {
        delay(60_000L)
        // Re-checked after the wait, since the tunnel may have stopped during it.
        if (tunnelActive) {
            updateForegroundNotification()
        }
    }
}
