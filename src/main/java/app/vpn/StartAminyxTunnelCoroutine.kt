/*
 * Starts the service's tunnel, passing the attempt number through unchanged.
 */
package app.vpn

import com.drarirel.app.vpn.AminyxVpnService

internal suspend fun startAminyxTunnelCoroutine(
    service: AminyxVpnService,
    attempt: Long
) {
    service.startTunnel(attempt)
}
