package app.logging

/** One log line in logcat's "threadtime" form: "MM-dd HH:mm:ss.SSS pid tid level tag: message". */
data class LogEntry(
    val time: String,
    val pid: Int,
    val tid: Int,
    val level: Char,
    val tag: String,
    val message: String,
)
