package app.probe

/** One transport probe of one server, on the network type named by [networkType]. */
data class ProbeResult(
    @JvmField val transport: String,
    @JvmField val status: ProbeStatus,
    @JvmField val latencyMs: Int?,
    @JvmField val testedAt: Long,
    @JvmField val networkType: String,
)
