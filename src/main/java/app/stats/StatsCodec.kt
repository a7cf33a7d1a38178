package app.stats

/** Reads the comma-separated lists SmartConnectStore keeps per server. */
object StatsCodec {
    /** Successes older than this no longer count as recent. */
    private const val RECENT_WINDOW_MS = 24 * 60 * 60 * 1000L

    /** "1,0,1" as written by RecentOutcomeFormatter; anything else is skipped. */
    @JvmStatic
    fun parseRecent(text: String?): List<Boolean> =
        text.orEmpty().split(",").mapNotNull {
            when (it.trim()) {
                "1" -> true
                "0" -> false
                else -> null
            }
        }

    /** The stored timestamps no older than the recent window, oldest first. */
    @JvmStatic
    fun parseTimestamps(now: Long, text: String?): List<Long> =
        text.orEmpty().split(",").mapNotNull { it.trim().toLongOrNull() }.filter { now - it in 0 until RECENT_WINDOW_MS }
}
