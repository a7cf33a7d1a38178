package app.appearance

import androidx.lifecycle.ViewModel
import app.api.SomonApiClient
import app.catalog.CatalogRepository
import app.connect.AuthStore
import app.update.ApkUpdater

/** The appearance screen; built by the DI graph, nothing reads it yet. */
class AppearanceViewModel(apkUpdater: ApkUpdater, apiClient: SomonApiClient, authStore: AuthStore, catalogRepository: CatalogRepository) : ViewModel()
