package com.drarirel.app

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.account.EntitlementManager
import app.api.SomonApiClient
import app.connect.AuthStore
import app.di.AppComponent
import app.release.ReleaseInfo
import app.screens.AppScreen
import app.update.ApkUpdater
import com.drarirel.app.data.api.SessionRevokedException
import java.io.IOException

/** The app's one activity: it hosts the Compose screens and gets its view models from the component. */
class MainActivity : ComponentActivity() {
    val component: AppComponent get() = (application as DrariRelApp).component

    val apkUpdater: ApkUpdater by lazy { component.apkUpdaterProvider.get() as ApkUpdater }

    /** The newer release the update check found, which the update banner offers; null when none. */
    val updateRelease = mutableStateOf<ReleaseInfo?>(null)

    /** View model [id] of SwitchingProvider's group 1, kept for the activity's life. */
    fun <T : ViewModel> viewModel(id: Int, type: Class<T>): T = ViewModelProvider(this, object : ViewModelProvider.Factory {
        override fun <V : ViewModel> create(modelClass: Class<V>): V = modelClass.cast(component.viewModelProvider(id).get())!!
    })["vm$id", type]

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { AppScreen(this) } }
    }

    /** Start-up work: registers this device with the account and refreshes the subscription. Returns an error text or null. */
    suspend fun startup(context: Context): String? {
        val token = (component.authStoreProvider.get() as AuthStore).accessToken ?: return null
        return try {
            (component.apiClientProvider.get() as SomonApiClient).registerDevice(token)
            (component.entitlementManagerProvider.get() as EntitlementManager).refresh()
            null
        } catch (e: SessionRevokedException) {
            context.getString(R.string.error_session_revoked)
        } catch (e: IOException) {
            context.getString(R.string.error_backend_unreachable)
        }
    }
}
