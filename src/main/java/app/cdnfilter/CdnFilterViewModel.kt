package app.cdnfilter

import androidx.lifecycle.ViewModel
import app.api.SomonApiClient
import app.connect.AuthStore

/** The CDN filter screen; built by the DI graph, nothing reads it yet. */
class CdnFilterViewModel(apiClient: SomonApiClient, authStore: AuthStore) : ViewModel()
