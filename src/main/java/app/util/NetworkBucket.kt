package app.util

import app.vpn.NetworkType

/** The key that groups server statistics: the network type, and on cellular the operator too. */
object NetworkBucket {
    @JvmStatic
    fun keyFor(carrier: String?, network: NetworkType?): String {
        val type = (network ?: NetworkType.NONE).name.lowercase()
        if (network != NetworkType.CELLULAR) return type
        val operator = carrier?.lowercase()?.replace(Regex("[^a-z0-9]+"), "")?.ifEmpty { null } ?: "unknown"
        return "${type}_$operator"
    }
}
