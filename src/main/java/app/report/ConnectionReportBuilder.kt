package app.report

import android.content.Context
import app.vpn.OperatorNameReader
import com.drarirel.app.diagnostics.DiagnosticsCollector

/** What is reported about a connection: where it failed ([phase]), over which protocol and why. */
data class ConnectionReport(
    val phase: String?,
    val protocol: String?,
    val reason: String?,
    val carrier: String?,
    val appVersion: String?,
    val diagnostics: DiagnosticsCollector.Params,
)

/** Builds a connection report from the current diagnostics; callers fill in phase and protocol. */
class ConnectionReportBuilder(private val context: Context, private val operatorNameReader: OperatorNameReader) {

    fun build(diag: DiagnosticsCollector.Params): ConnectionReport = ConnectionReport(
        phase = null,
        protocol = null,
        reason = diag.reason,
        carrier = diag.carrier ?: operatorNameReader.readOperatorName(),
        appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName,
        diagnostics = diag,
    )
}
