package app.vpn

import android.util.Log
import app.report.ConnectionReport
import kotlinx.coroutines.CoroutineScope

/** Refreshes the catalog and the first server's protocol bundle once a connection is up. */
internal class BundleRefreshCoroutine(private val manager: VpnConnectionManager) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = manager.refreshServers()
}

/** Tells the backend that a server's data path died under the user, as a site event. */
internal class ReportDeadPathCoroutine(
    private val manager: VpnConnectionManager,
    private val serverId: String,
    private val protocol: String,
    private val report: ConnectionReport,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching { manager.smartConnectEngine.configRepo.apiClient.reportSiteEvent("dead_data_path server=$serverId protocol=$protocol $report") }
            .onFailure { Log.w("VpnConnectionManager", "Dead path report failed: ${it.message}") }
    }
}
