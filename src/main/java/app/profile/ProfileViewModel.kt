package app.profile

import androidx.lifecycle.ViewModel
import app.api.SomonApiClient
import app.connect.AuthStore
import app.identity.AppSetIdProvider
import kotlinx.coroutines.flow.MutableStateFlow

/** The profile screen: the account's recovery id, fetched from the backend on refresh. */
class ProfileViewModel(
    private val authStore: AuthStore,
    private val apiClient: SomonApiClient,
    appSetIdProvider: AppSetIdProvider,
) : ViewModel() {
    val recoveryId = MutableStateFlow<String?>(null)

    /** Leaves the last id in place when there is no session or the backend cannot be reached. */
    suspend fun refresh() {
        val token = authStore.accessToken ?: return
        runCatching { apiClient.fetchRecoveryId(token) }.onSuccess { recoveryId.value = it }
    }
}
