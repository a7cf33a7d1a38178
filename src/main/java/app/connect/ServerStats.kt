package app.connect

/** One server's connection statistics in one network bucket. */
data class ServerStats(
    val successCount: Int,
    val failureCount: Int,
    val avgConnectMs: Int?,
    val avgHealth: Double?,
    val recent: List<Boolean>,
    val operatorHint: Int?,
    val recentSuccesses: Int,
)
