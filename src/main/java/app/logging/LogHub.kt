package app.logging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Passes parsed log entries to whoever collects [entries]; lines that are not log entries go to [fallback]. */
class LogHub(@JvmField val scope: CoroutineScope, @JvmField val fallback: (String) -> Unit) {
    private val _entries = MutableSharedFlow<LogEntry>()
    val entries: SharedFlow<LogEntry> = _entries.asSharedFlow()

    suspend fun emit(entry: LogEntry) = _entries.emit(entry)
}
