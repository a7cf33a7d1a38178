package app.connect

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow

/** The recovery and notification switches, and the system lockdown state, in "somon_lockdown". */
class LockdownStore(context: Context) {
    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("somon_lockdown", Context.MODE_PRIVATE)

    /** Reconnect by itself after failures and network changes. */
    @JvmField
    val autoReconnectState = Flag(prefs, "auto_reconnect", true)

    /** Keep the status notification quiet. */
    @JvmField
    val quietState = Flag(prefs, "quiet_notifications", false)

    /** What the system last reported about always-on lockdown, or null. */
    @JvmField
    val systemLockdownState = MutableStateFlow(prefs.getString("system_lockdown_state", null))

    fun isEnabled(): Boolean = autoReconnectState.flow.value

    fun isAutoReconnectEnabled(): Boolean = autoReconnectState.flow.value

    /** A stored switch with a flow that follows it. */
    class Flag(private val prefs: SharedPreferences, private val key: String, default: Boolean) {
        @JvmField
        val flow = MutableStateFlow(prefs.getBoolean(key, default))

        fun set(value: Boolean) {
            prefs.edit().putBoolean(key, value).apply()
            flow.value = value
        }
    }
}
