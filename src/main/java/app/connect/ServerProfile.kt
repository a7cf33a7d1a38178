package app.connect

import app.vpn.ProtocolConfig
import app.vpn.VpnProtocol
import java.net.URI

/**
 * One way to reach one server: its config (one port/MTU/route variant of it) and where the config
 * came from. [name] tells variants apart; it keys the tried set and the per-network marks.
 */
data class ServerProfile(
    val config: ProtocolConfig,
    val source: ConfigSource,
    val name: String,
    val host: String?,
    val port: Int?,
    val mtu: Int?,
    val transport: String,
    val network: Network,
) {
    /** The packet kind the protocol's traffic rides on. */
    enum class Network { UDP, TCP }

    companion object {
        /** Reads the endpoint and MTU out of a wg-quick text or a proxy URI. */
        fun of(config: ProtocolConfig, source: ConfigSource): ServerProfile {
            val text = config.configText
            val wgEndpoint = Regex("(?im)^\\s*Endpoint\\s*=\\s*(\\S+)").find(text)?.groupValues?.get(1)
            val uri = if (wgEndpoint == null) runCatching { URI(text.trim()) }.getOrNull() else null
            val host = wgEndpoint?.substringBeforeLast(':')?.trim('[', ']') ?: uri?.host
            val port = wgEndpoint?.substringAfterLast(':')?.toIntOrNull() ?: uri?.port?.takeIf { it > 0 }
            val mtu = Regex("(?im)^\\s*MTU\\s*=\\s*(\\d+)").find(text)?.groupValues?.get(1)?.toIntOrNull()
            val tcp = config.protocol == VpnProtocol.VLESS || config.protocol == VpnProtocol.Aminyx
            val transport = Regex("[?&]type=([^&#]+)").find(text)?.groupValues?.get(1) ?: if (tcp) "tcp" else "udp"
            val name = "${config.serverId}/${config.protocol.name.lowercase()}/${host ?: "-"}:${port ?: 0}/${mtu ?: 0}/${transport}"
            return ServerProfile(config, source, name, host, port, mtu, transport, if (tcp) Network.TCP else Network.UDP)
        }
    }
}
