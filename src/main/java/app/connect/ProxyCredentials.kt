/*
 * Stores the server catalog and the fetched protocol configs as JSON strings in private
 * preferences. save replaces the whole catalog. savePremiumConfig drops any entry for the same
 * server and protocol and appends the new one. Both loaders turn an unreadable store into an empty
 * list instead of throwing.
 */
package app.connect

import android.content.Context
import android.content.SharedPreferences
import app.vpn.ProtocolConfig
import app.vpn.VpnProtocol
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stored catalog and the configs the backend last handed out ("somon_servers"), so a connect
 * can start before the network answers.
 */
class ProxyCredentials(context: Context) {
    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("somon_servers", Context.MODE_PRIVATE)

    fun loadServers(): List<ServerEntry> =
        runCatching { ServerEntry.listFromJson(JSONArray(prefs.getString("catalog_json", "[]"))) }.getOrDefault(emptyList())

    fun save(servers: List<ServerEntry>) {
        prefs.edit().putString("catalog_json", ServerEntry.listToJson(servers).toString()).apply()
    }

    /** The configs fetched earlier, one per server and protocol. */
    fun loadPremiumConfigs(): List<ProtocolConfig> = runCatching {
        // A single malformed entry, such as one lacking extra or with an unknown protocol name,
        // makes runCatching return an empty list for every entry.
        val array = JSONArray(prefs.getString("configs_json", "[]"))
        (0 until array.length()).map {
            val json = array.getJSONObject(it)
            val extra = json.getJSONObject("extra")
            ProtocolConfig(
                json.getString("server_id"), json.getString("server_name"), json.getString("config"),
                VpnProtocol.valueOf(json.getString("protocol")), extra.keys().asSequence().associateWith { key -> extra.getString(key) },
            )
        }
    }.getOrDefault(emptyList())

    fun savePremiumConfig(config: ProtocolConfig) {
        // Replacing and then appending moves the updated pair to the end. With (a, WG) and (b, WG)
        // stored, saving a new (a, WG) gives b then a.
        val kept = loadPremiumConfigs().filterNot { it.serverId == config.serverId && it.protocol == config.protocol } + config
        val array = JSONArray(kept.map {
            JSONObject().put("server_id", it.serverId).put("server_name", it.serverName).put("config", it.configText)
                .put("protocol", it.protocol.name).put("extra", JSONObject(it.extra as Map<*, *>))
        })
        prefs.edit().putString("configs_json", array.toString()).apply()
    }
}
