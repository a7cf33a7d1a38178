package app.connect

import app.addressbook.AddressBookStore
import app.api.RemoteConfig
import app.api.SomonApiClient
import okhttp3.OkHttpClient
import java.io.IOException

/**
 * The start-up check that the backend answers. It also brings the remote config home, and leaves
 * its result with the time in [marker], where the reconnect logic reuses it for two minutes.
 */
class LaunchGateChecker(
    private val apiClient: SomonApiClient,
    private val remoteConfigStore: RemoteConfigStore,
    private val marker: SyncMarker,
    addressBookStore: AddressBookStore,
    client: OkHttpClient,
) {
    suspend fun check(): Boolean {
        val reachable = try {
            remoteConfigStore.save(apiClient.requestOk("config/remote", { it.get() }) { RemoteConfig.fromJson(SomonApiClient.readJsonBody(it)) })
            true
        } catch (e: IOException) {
            false
        }
        marker.reachable = reachable
        marker.timestamp = System.currentTimeMillis()
        return reachable
    }
}
