package app.remote

import android.content.Context
import app.api.SomonApiClient
import app.connect.RemoteConfigStore
import okhttp3.OkHttpClient

/** Downloads configs for the dashboard; built by the DI graph and handed on. */
class ConfigDownloader(context: Context, client: OkHttpClient, remoteConfigStore: RemoteConfigStore, apiClient: SomonApiClient)
