package vkclient

/** What the VK TURN runner needs for one relay. */
data class VkTurnConfig(val peer: String, val vkLinks: List<String>, val password: String, val deviceId: String, val localSocksPort: Int)

/** Turns one relay entry into the runner's config; null when the entry has no call link. */
object VkTurnResolver {
    fun resolve(localPort: Int, peer: String, vkLink: String, password: String, deviceId: String): VkTurnConfig? {
        val links = vkLink.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (links.isEmpty() || peer.isBlank()) return null
        return VkTurnConfig(peer, links, password, deviceId, localPort)
    }
}
