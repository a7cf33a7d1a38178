package vkturn

/** One VK TURN relay of the backend's list. */
data class VkServer(val id: String, val name: String, val peer: String, val vkLink: String, val password: String)

/** Which relay of how many the engine is trying, and whether the list came from the cache. */
data class VkTurnParams(val index: Int, val total: Int, val cacheOnly: Boolean, val fromCache: Boolean, val enabled: Boolean)

/** Whether a VK TURN relay is carrying the tunnel right now. */
object TurnRelayState {
    @Volatile
    var enabled: Boolean = false
}
