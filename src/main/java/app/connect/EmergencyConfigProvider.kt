package app.connect

import app.vpn.NetworkType
import app.vpn.ProtocolConfig

/** A config kept from an earlier connect, tried when every normal route has failed. */
data class EmergencyCandidate(val server: ServerEntry, val config: ProtocolConfig)

/** The last-resort routes: the configs that worked before, as ProxyCredentials keeps them. */
class EmergencyConfigProvider(private val credentials: ProxyCredentials) {
    fun candidatesFor(network: NetworkType): List<EmergencyCandidate> = credentials.loadPremiumConfigs().map {
        EmergencyCandidate(ServerEntry(it.serverId, it.serverName, "", "", true), it)
    }
}
