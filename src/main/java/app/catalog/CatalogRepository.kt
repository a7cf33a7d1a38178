package app.catalog

import android.content.Context
import app.api.SomonApiClient

/** The catalog source of the dashboard screens; built by the DI graph and handed on. */
class CatalogRepository(context: Context, apiClient: SomonApiClient)
