package app.connect

import android.content.Context
import android.content.SharedPreferences

/** The last connection, as the connection manager records it, in "somon_vpn_state". */
class ConnectionPrefs(context: Context) {
    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("somon_vpn_state", Context.MODE_PRIVATE)

    /**
     * The server the user pinned, which a reconnect asks the engine for; null lets the engine choose.
     * Nothing in the app pins one. A given server counts as the user's pick, for which the engine
     * retries routes rejected as dead, so a reconnect must not pass the last session's server.
     */
    fun pinnedServerId(): String? = null

    /** The pinned server's name; null with no pin. */
    fun pinnedServerName(): String? = null
}
