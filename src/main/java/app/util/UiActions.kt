package app.util

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import app.config.VpnConfig
import app.home.HomeViewModel
import app.ui.StateSetters
import com.drarirel.app.vpn.DrariRelService
import java.io.File

/** Actions of the settings screen. */
object UiActions {
    /**
     * Brings the tunnel up from the user's own config: the smart connection stops, the config goes
     * to files/wg/somon.conf, and the VPN service connects from it. [onOpened] gets the config's
     * name, [onError] the reason it could not be written.
     */
    @JvmStatic
    fun openConfig(context: Context, config: VpnConfig, homeViewModel: HomeViewModel, onOpened: (String) -> Any?, onError: (String) -> Any?) {
        val file = File(context.filesDir, "wg/somon.conf")
        try {
            file.parentFile?.mkdirs()
            file.writeText(config.text)
        } catch (e: Exception) {
            onError(e.message ?: e.javaClass.simpleName)
            return
        }
        homeViewModel.stopVpn()
        DrariRelService.selectedProtocol.value = config.protocol
        val intent = Intent(context, DrariRelService::class.java)
            .setAction(DrariRelService.ACTION_CONNECT)
            .putExtra(DrariRelService.EXTRA_SERVER_NAME, config.name)
        ContextCompat.startForegroundService(context, intent)
        onOpened(config.name)
    }

    @JvmStatic
    fun setVisible(state: MutableState<Any?>, visible: Boolean) = StateSetters.setVisible(state, visible)
}
