package app.vpn

import com.drarirel.app.vpn.DrariRelService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Disconnects with the default options, then runs [onMain] with [code] on the main thread. */
internal suspend fun DrariRelService.restartService(
    code: Int,
    onMain: suspend DrariRelService.(Int) -> Unit,
) {
    // disconnect() with its default arguments completes before onMain runs on the main thread.
    disconnect()
    withContext(Dispatchers.Main) { onMain(code) }
}
