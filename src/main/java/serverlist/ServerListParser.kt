package serverlist

import org.json.JSONObject
import vkturn.VkServer

/** Reads the backend's VK TURN server list ({"servers": [...]}); anything unreadable gives an empty list. */
object ServerListParser {
    fun parseVkServers(json: String?): List<VkServer> {
        val servers = runCatching { JSONObject(json ?: return emptyList()).optJSONArray("servers") }.getOrNull() ?: return emptyList()
        return (0 until servers.length()).mapNotNull { i ->
            val s = servers.optJSONObject(i) ?: return@mapNotNull null
            val peer = s.optString("peer").ifEmpty { return@mapNotNull null }
            VkServer(s.optString("id", "vk$i"), s.optString("name", peer), peer, s.optString("vk_link"), s.optString("password"))
        }
    }
}
