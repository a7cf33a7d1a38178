package app.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.connect.ServerRegistry
import app.connect.VpnConfigRepository
import app.vpn.ConnectionState
import app.vpn.StartupListener
import app.vpn.VpnConnectionManager
import com.drarirel.app.R
import com.drarirel.app.vpn.DrariRelService
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** What the home screen shows: the service state, and whether a connect was asked for but has not started. */
data class HomeUiState(@JvmField val connection: ConnectionState, @JvmField val starting: Boolean)

/** The home button's action, in this order: the handlers switch on the ordinal. */
enum class ConnectButtonAction { Connect, Cancel, Disconnect }

/** The home screen's connect, cancel and disconnect, through the connection manager. */
class HomeViewModel(
    serverRegistry: ServerRegistry,
    configRepo: VpnConfigRepository,
    private val manager: VpnConnectionManager,
    mode: Int,
) : ViewModel() {
    @JvmField
    var connectJob: Job? = null

    /** The string resource saying why the last connect was refused, or null. */
    @JvmField
    val connectionError = MutableStateFlow<Int?>(null)

    private val starting = MutableStateFlow(false)

    val uiState: StateFlow<HomeUiState> = combine(DrariRelService.connectionState, starting) { state, starting ->
        HomeUiState(state, starting && state == ConnectionState.Disconnected)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, HomeUiState(DrariRelService.connectionState.value, false))

    fun connect() {
        connectionError.value = null
        starting.value = true
        connectJob = viewModelScope.launch {
            if (manager.requestConnect() === StartupListener.Rejected) {
                connectionError.value = R.string.error_access_required
            }
            starting.value = false
        }
    }

    fun stopVpn() {
        starting.value = false
        manager.stop()
    }
}

/** The settings screen's state: the config the user works on. */
data class SettingsState(@JvmField val config: app.config.VpnConfig)
