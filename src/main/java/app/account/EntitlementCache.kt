package app.account

import android.content.Context
import android.content.SharedPreferences
import app.subscription.EntitlementState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The last subscription state the backend reported, kept across restarts in "somon_entitlement".
 * Access needs an active or trial subscription that has not expired.
 */
class EntitlementCache(context: Context) {
    @JvmField
    val prefs: SharedPreferences = context.getSharedPreferences("somon_entitlement", 0)

    private val _state = MutableStateFlow(EntitlementState.of(prefs.getString("status", null)))

    @JvmField
    val state: StateFlow<EntitlementState> = _state.asStateFlow()

    fun status(): EntitlementState = _state.value

    fun hasAccess(): Boolean {
        val status = _state.value
        return (status == EntitlementState.Active || status == EntitlementState.Trial) &&
            prefs.getLong("expires_at", 0L) > System.currentTimeMillis()
    }

    /** A null [protocolLock] removes the saved lock: the account may use every protocol. */
    fun update(status: EntitlementState, expiresAtMs: Long, protocolLock: String? = null) {
        prefs.edit().putString("status", status.name).putLong("expires_at", expiresAtMs).putString("protocol_lock", protocolLock).apply()
        _state.value = status
    }
}
