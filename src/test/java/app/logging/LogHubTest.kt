/*
 * Feeds raw process lines through LogLineParser into LogHub, the way ActionRunner's default kind
 * does. Parsed lines must come out of hub.entries in order. Lines the parser rejects must go to
 * the fallback printer unchanged.
 */
package app.logging

import app.util.LogLineParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class LogHubTest {

    @Test
    fun logLinesBecomeEntriesAndOtherLinesGoToTheFallback() = runTest {
        val printed = mutableListOf<String>()
        val hub = LogHub(backgroundScope) { printed += it }
        val received = mutableListOf<LogEntry>()
        // Started UNDISPATCHED, so the collector is subscribed before any entry is emitted.
        backgroundScope.launch(start = CoroutineStart.UNDISPATCHED) { hub.entries.toList(received) }
        val lines = listOf(
            "--------- beginning of main",
            "12-16 22:04:42.123  1234  1250 I SmartConnect: SMART_PROBE targets=[a: 1]",
            "12-16 22:04:43.001  1234  1251 W Foo     : ",
            "12-16 22:04:44.000  1234  1251 X Foo: unknown level",
        )

        // What ActionRunner's default kind does with each line the process prints.
        for (line in lines) {
            val entry = LogLineParser.parse(line)
            // LogEmitTask is cast to a coroutine block and launched in the hub's own scope, as the
            // runner does.
            @Suppress("UNCHECKED_CAST")
            if (entry != null) hub.scope.launch(block = LogEmitTask(hub, entry, null) as suspend CoroutineScope.() -> Unit)
            else hub.fallback(line)
        }
        // Runs the launched emits before the assertions read the lists.
        runCurrent()

        assertEquals(
            listOf(
                LogEntry("12-16 22:04:42.123", 1234, 1250, 'I', "SmartConnect", "SMART_PROBE targets=[a: 1]"),
                LogEntry("12-16 22:04:43.001", 1234, 1251, 'W', "Foo", ""),
            ),
            received,
        )
        // The banner line and the line with unknown level X are printed, while the W line with an
        // empty message still becomes an entry.
        assertEquals(listOf(lines[0], lines[3]), printed)
    }
}
