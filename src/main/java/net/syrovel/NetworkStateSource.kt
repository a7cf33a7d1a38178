package net.syrovel

import android.net.ConnectivityManager
import androidx.work.impl.constraints.NetworkState
import kotlinx.coroutines.flow.MutableStateFlow

/** Follows the active network's state as WorkManager's network tracker reports it (NetworkMonitorCallback kind 0). */
class NetworkStateSource(@JvmField val connectivityManager: ConnectivityManager) {
    val state = MutableStateFlow(NetworkStates.activeState(connectivityManager))

    fun update(state: NetworkState) {
        this.state.value = state
    }
}
