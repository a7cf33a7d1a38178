package app.vpn

import com.drarirel.app.vpn.DrariRelTileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** One tile refresh, over the TileRefreshTask class. */
@Suppress("UNCHECKED_CAST")
internal suspend fun tileRefreshTask(service: DrariRelTileService) =
    coroutineScope(TileRefreshTask(service, null) as suspend CoroutineScope.() -> Unit)
