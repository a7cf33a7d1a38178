/*
 * Refreshes the tile for each connection state; collectLatest drops an unfinished refresh when a
 * newer state arrives.
 */
package app.vpn

import com.drarirel.app.vpn.DrariRelService
import com.drarirel.app.vpn.DrariRelTileService
import kotlinx.coroutines.flow.collectLatest

internal suspend fun tileStateCollector(service: DrariRelTileService) {
    DrariRelService.connectionState.collectLatest { tileRefreshTask(service) }
}
