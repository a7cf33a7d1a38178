package app.refer

import androidx.lifecycle.ViewModel
import android.content.Context
import app.account.EntitlementCache
import app.account.EntitlementManager
import app.api.SomonApiClient
import app.connect.AuthStore
import app.connect.LockdownStore

/** The referral screen; built by the DI graph, nothing reads it yet. */
class ReferViewModel(context: Context, authStore: AuthStore, apiClient: SomonApiClient, lockdownStore: LockdownStore, entitlementCache: EntitlementCache, entitlementManager: EntitlementManager) : ViewModel()
