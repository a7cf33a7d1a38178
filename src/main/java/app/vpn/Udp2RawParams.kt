package app.vpn

import java.net.DatagramSocket

/**
 * A UDP2RAW-WG config split for its two halves: [remote] is the udp2raw server (the WireGuard
 * Endpoint of the config), [wireGuardConfig] the same config sent to the local client on [localPort].
 */
class Udp2RawParams(val remote: String, val localPort: Int, val wireGuardConfig: String) {
    companion object {
        private val endpoint = Regex("(?im)^(\\s*Endpoint\\s*=\\s*)(\\S+)")

        /** Null when the config names no endpoint. */
        fun of(configText: String): Udp2RawParams? {
            val match = endpoint.find(configText) ?: return null
            // A free local port, released for the client to bind.
            val localPort = DatagramSocket(0).use { it.localPort }
            val localConfig = configText.replaceRange(match.groups[2]!!.range, "127.0.0.1:$localPort")
            return Udp2RawParams(match.groupValues[2], localPort, localConfig)
        }
    }
}
