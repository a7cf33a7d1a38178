package app.connect

import android.content.Context
import app.account.EntitlementCache
import app.api.SomonApiClient
import app.hints.ConnectHints
import app.identity.AppSetIdProvider
import app.vpn.NetworkType
import com.drarirel.app.data.api.ApiException
import com.drarirel.app.diagnostics.DiagnosticsCollector
import java.net.URLEncoder
import org.json.JSONObject
import vkturn.VkServer
import serverlist.ServerListParser

/**
 * The backend's VPN catalog and per-server configs, and the per-network marks that tell the engine
 * which profiles worked (validated) or did not pass traffic (rejected) on each network type.
 */
class VpnConfigRepository(
    context: Context,
    val apiClient: SomonApiClient,
    private val authStore: AuthStore,
    private val credentials: ProxyCredentials,
    val smartStore: SmartConnectStore,
    selector: SmartServerSelector,
    val entitlementCache: EntitlementCache,
    appSetIdProvider: AppSetIdProvider,
    autoConnect: VpnAutoConnectController,
) {
    /** The VK TURN server list cache ("servers_json"). */
    val vkTurnStore = VkTurnConfigStore(context)

    val emergencyConfigProvider = EmergencyConfigProvider(credentials)

    suspend fun fetchServers(): List<ServerEntry> =
        get("vpn/servers") { ServerEntry.listFromJson(it.optJSONArray("servers")) }

    /** The order the backend recommends for the server's protocols. */
    suspend fun fetchServerBundle(serverId: String): List<String> = get("vpn/bundle?server_id=${encode(serverId)}") { json ->
        val order = json.optJSONArray("order")
        (0 until (order?.length() ?: 0)).map { order!!.getString(it) }
    }

    /** Ready with the config, or Failure; HTTP 402 (no subscription) is Failure(Auth, "paywall_blocked"). */
    suspend fun fetchConfig(protocol: String, serverId: String): ConnectOutcome = try {
        get("vpn/config?server_id=${encode(serverId)}&protocol=${encode(protocol)}") { json ->
            val hints = json.optJSONObject("hints") ?: JSONObject()
            Ready(
                ConfigSource.Network,
                json.optString("protocol", protocol),
                json.optString("server_id", serverId),
                json.optString("server_name").ifEmpty { null },
                ConnectHints(hints.optString("port_options").ifEmpty { null }, hints.optString("mtu_options").ifEmpty { null }, hints.optString("route_options").ifEmpty { null }),
                json.getString("config"),
            )
        }
    } catch (e: ApiException) {
        when (e.code) {
            402 -> Failure(ErrorKind.Auth, "paywall_blocked")
            401 -> Failure(ErrorKind.Auth, e.message.orEmpty())
            404 -> Failure(ErrorKind.ServerNotFound, e.message.orEmpty())
            else -> Failure(ErrorKind.ConfigUnavailable, e.message.orEmpty())
        }
    }

    fun buildProfile(config: app.vpn.ProtocolConfig, source: ConfigSource): ServerProfile = ServerProfile.of(config, source)

    /** The VK TURN relays, fetched and cached; the cache answers when the fetch fails. */
    suspend fun fetchVkServers(): List<VkServer> {
        val token = authStore.accessToken.orEmpty()
        val fetched = apiClient.fetchVkTurnServers(token)
        if (fetched != null) vkTurnStore.prefs.edit().putString("servers_json", fetched).apply()
        return ServerListParser.parseVkServers(fetched ?: vkTurnStore.prefs.getString("servers_json", null))
    }

    fun resolveEmergency(candidate: EmergencyCandidate): Ready? {
        val config = candidate.config
        val extra = (config.extra as Map<*, *>).entries.associate { (k, v) -> k.toString() to v.toString() }
        return Ready(
            ConfigSource.LocalFallback, config.protocol.name.lowercase(), config.serverId, config.serverName,
            ConnectHints(extra["port_options"], extra["mtu_options"], extra["route_options"]), config.configText,
        )
    }

    /** The profile carried traffic on this network: clear any rejection and keep its config. */
    fun markValidated(network: NetworkType, profile: ServerProfile, diag: DiagnosticsCollector.Params?) {
        smartStore.prefs.edit().putString(SmartConnectStore.healthKey(profile.name, network), "OK").apply()
        credentials.savePremiumConfig(profile.config)
    }

    fun markRejected(network: NetworkType, profile: ServerProfile) = reject(network, profile)

    fun markDeadDataPath(network: NetworkType, profile: ServerProfile) = reject(network, profile)

    // The engine skips a profile marked LTE_BAD on this network unless the user picked the server.
    private fun reject(network: NetworkType, profile: ServerProfile) {
        smartStore.prefs.edit().putString(SmartConnectStore.healthKey(profile.name, network), "LTE_BAD").apply()
    }

    private suspend fun <T> get(path: String, parse: (JSONObject) -> T): T {
        val token = authStore.accessToken
        return apiClient.requestOk(path, {
            apiClient.addDeviceHeaders(it)
            if (token != null) it.header("Authorization", "Bearer $token")
            it.get()
        }) { parse(SomonApiClient.readJsonBody(it)) }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
}
