package app.billing

import androidx.lifecycle.ViewModel
import android.content.Context
import app.account.DeviceInfoCollector
import app.account.EntitlementCache
import app.account.EntitlementManager
import app.account.InstallInfoProvider
import app.api.SomonApiClient
import app.connect.AuthStore
import app.connect.RemoteConfigStore
import app.subscription.ConsentStore
import app.subscription.RecurringRepository

/** The checkout screen; built by the DI graph, nothing reads it yet. */
class CheckoutViewModel(context: Context, entitlementManager: EntitlementManager, entitlementCache: EntitlementCache, apiClient: SomonApiClient, authStore: AuthStore, deviceInfoCollector: DeviceInfoCollector, installInfoProvider: InstallInfoProvider, remoteConfigStore: RemoteConfigStore, recurringRepository: RecurringRepository, consentStore: ConsentStore) : ViewModel()
