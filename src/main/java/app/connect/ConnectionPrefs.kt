package app.connect

import android.content.Context
import android.content.SharedPreferences

/** The last connection, as the connection manager records it, in "somon_vpn_state". */
class ConnectionPrefs(context: Context) {
    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("somon_vpn_state", 0)

    /** The server the last session ran on, which a reconnect asks the engine for first; null before any. */
    fun protocol(): String? = prefs.getString("server_id", null)

    /** That server's name, for the connecting status. */
    fun routing(): String? = prefs.getString("server_name", null)
}
