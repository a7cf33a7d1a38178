package app.connect

import android.content.Context
import android.content.SharedPreferences

/** The last connection, as the connection manager records it, in "somon_vpn_state". */
class ConnectionPrefs(context: Context) {
    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("somon_vpn_state", 0)
}
