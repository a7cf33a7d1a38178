/*
 * Holds the offered recurring plans as a read-only flow of plan strings, starting as an empty
 * list.
 */
package app.subscription

import app.api.SomonApiClient
import app.connect.AuthStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The recurring plans the subscription screen offers. */
class RecurringRepository(apiClient: SomonApiClient, authStore: AuthStore) {
    /**
     * Typed as StateFlow, so callers can read and collect the list but not set it through this
     * field.
     */
    @JvmField
    val state: StateFlow<List<String>> = MutableStateFlow(emptyList())
}
