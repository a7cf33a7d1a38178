package app.vpn

import com.drarirel.app.vpn.AminyxVpnService

internal suspend fun startAminyxTunnelCoroutine(
    service: AminyxVpnService,
    tunnelId: Long
) {
    // Runs in the caller's context and suspends until startTunnel returns.
    service.startTunnel(tunnelId)
}
