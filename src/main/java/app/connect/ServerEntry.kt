/*
 * Converts catalog servers to and from JSON, for the stored catalog and for backend answers.
 * toJson writes every field, with lists and tags as arrays, and fromJson reads them back.
 * listToJson followed by listFromJson therefore round-trips a catalog. Only id is required; each
 * other field falls back to a default.
 */
package app.connect

import org.json.JSONArray
import org.json.JSONObject

/** One server of the backend's catalog. [protocols] is the order its protocols are tried in. */
data class ServerEntry(
    val id: String,
    val name: String,
    val location: String,
    val transport: String,
    val premium: Boolean,
    val country: String = "",
    val fallbackLatency: Int? = null,
    val protocolOrderingHint: String? = null,
    val transports: List<String> = emptyList(),
    val tags: Set<String> = emptySet(),
    val protocols: List<String> = emptyList(),
    val configs: List<String> = emptyList(),
) {
    /** The engine's selection code names the id this way. */
    val serverId: String get() = id

    /**
     * In org.json, putting a null fallbackLatency or protocolOrderingHint removes the key.
     * fromJson's isNull check then turns the absent key back into null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name).put("location", location).put("transport", transport)
        .put("premium", premium).put("country", country).put("fallback_latency", fallbackLatency)
        .put("protocol_ordering_hint", protocolOrderingHint).put("transports", JSONArray(transports))
        .put("tags", JSONArray(tags.toList())).put("protocols", JSONArray(protocols)).put("configs", JSONArray(configs))

    companion object {
        // A missing name falls back to the id, a missing premium reads as false, and missing
        // arrays read as empty lists.
        fun fromJson(json: JSONObject): ServerEntry = ServerEntry(
            id = json.getString("id"),
            name = json.optString("name", json.getString("id")),
            location = json.optString("location"),
            transport = json.optString("transport"),
            premium = json.optBoolean("premium"),
            country = json.optString("country"),
            fallbackLatency = if (json.isNull("fallback_latency")) null else json.optInt("fallback_latency"),
            protocolOrderingHint = if (json.isNull("protocol_ordering_hint")) null else json.optString("protocol_ordering_hint"),
            transports = strings(json.optJSONArray("transports")),
            tags = strings(json.optJSONArray("tags")).toSet(),
            protocols = strings(json.optJSONArray("protocols")),
            configs = strings(json.optJSONArray("configs")),
        )

        // A null array gives an empty list; a single entry without an id makes the whole call
        // throw.
        fun listFromJson(array: JSONArray?): List<ServerEntry> =
            (0 until (array?.length() ?: 0)).map { fromJson(array!!.getJSONObject(it)) }

        fun listToJson(servers: List<ServerEntry>): JSONArray = JSONArray(servers.map { it.toJson() })

        // Shared reader for the four string arrays; an absent array yields an empty list.
        private fun strings(array: JSONArray?): List<String> = (0 until (array?.length() ?: 0)).map { array!!.getString(it) }
    }
}
