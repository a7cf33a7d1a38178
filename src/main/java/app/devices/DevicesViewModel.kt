package app.devices

import androidx.lifecycle.ViewModel
import android.content.Context
import app.account.EntitlementManager
import app.api.SomonApiClient
import app.connect.AuthStore
import app.identity.AppSetIdProvider

/** The devices screen; built by the DI graph, nothing reads it yet. */
class DevicesViewModel(context: Context, authStore: AuthStore, apiClient: SomonApiClient, entitlementManager: EntitlementManager, appSetIdProvider: AppSetIdProvider) : ViewModel()
