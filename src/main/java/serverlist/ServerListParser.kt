/*
 * Parses the JSON object's "servers" array into VkServer entries, skipping non-objects and entries
 * without a peer; null or unparsable input gives an empty list.
 */
package serverlist

import org.json.JSONObject
import vkturn.VkServer

/** Reads the backend's VK TURN server list ({"servers": [...]}); anything unreadable gives an empty list. */
object ServerListParser {
    fun parseVkServers(json: String?): List<VkServer> {
        val servers = runCatching { JSONObject(json ?: return emptyList()).optJSONArray("servers") }.getOrNull() ?: return emptyList()
        return (0 until servers.length()).mapNotNull { i ->
            val entry = servers.optJSONObject(i) ?: return@mapNotNull null
            val peer = entry.optString("peer").ifEmpty { return@mapNotNull null }
            // A missing id becomes "vk" plus the index, e.g. vk2 at index 2, and a missing name
            // falls back to the peer.
            VkServer(entry.optString("id", "vk$i"), entry.optString("name", peer), peer, entry.optString("vk_link"), entry.optString("password"))
        }
    }
}
