package app.account

import android.content.Context
import app.api.SomonApiClient
import app.connect.AuthStore
import app.connect.LockdownStore
import app.subscription.EntitlementState
import java.io.IOException

/** Asks the backend for the account's subscription and keeps the answer in EntitlementCache. */
class EntitlementManager(
    private val apiClient: SomonApiClient,
    private val authStore: AuthStore,
    private val cache: EntitlementCache,
    context: Context,
    lockdownStore: LockdownStore,
) {
    /** False when there is no account yet or the backend could not be asked; the cache then stays. */
    suspend fun refresh(): Boolean {
        val token = authStore.accessToken ?: return false
        return try {
            val json = apiClient.requestOk("account/entitlement", {
                apiClient.addDeviceHeaders(it)
                it.header("Authorization", "Bearer $token").get()
            }) { SomonApiClient.readJsonBody(it) }
            cache.update(EntitlementState.of(json.optString("status")), json.optLong("expires_at"), json.optString("protocol_lock").ifEmpty { null })
            true
        } catch (e: IOException) {
            false
        }
    }
}
