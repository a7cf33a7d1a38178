package app.vpn

import com.drarirel.app.vpn.DrariRelService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Disconnects with `false`, then runs [onMain] with [code] on the main thread. */
internal suspend fun DrariRelService.disconnectAndRestart(
    code: Int,
    onMain: suspend DrariRelService.(Int) -> Unit,
) {
    // disconnect(false) completes before onMain runs on the main thread.
    disconnect(false)
    withContext(Dispatchers.Main) { onMain(code) }
}
