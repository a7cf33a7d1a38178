package app.util

import app.logging.LogEntry

/** Reads logcat "threadtime" lines, as a process printing the log writes them. */
object LogLineParser {
    private val THREADTIME = Regex("""^(\d\d-\d\d \d\d:\d\d:\d\d\.\d{3})\s+(\d+)\s+(\d+)\s+([VDIWEFA])\s+(.*?)\s*: (.*)$""")

    /** The entry of a log line, or null for any other line (headers such as "--------- beginning of main"). */
    @JvmStatic
    fun parse(line: String): LogEntry? {
        val match = THREADTIME.matchEntire(line) ?: return null
        val (time, pid, tid, level, tag, message) = match.destructured
        return LogEntry(time, pid.toInt(), tid.toInt(), level[0], tag, message)
    }
}
