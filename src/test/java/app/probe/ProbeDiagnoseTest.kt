/*
 * Probes loopback TCP servers through ProbeRunner: two listening sockets and one port that was
 * closed right after binding. The first test checks that ProbeOrchestrator stops by the caller's
 * rule and stores results per network type in ProbeResultStore. The second checks that
 * DiagnoseViewModel probes every server, shows each result and also stores it.
 */
package app.probe

import android.app.Application
import app.connect.ProbeResultStore
import app.connect.ServerEntry
import app.diagnose.DiagnoseViewModel
import app.vpn.NetworkType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetAddress
import java.net.ServerSocket

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ProbeDiagnoseTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Bound to an ephemeral loopback port with backlog 1 and kept open until tearDown, so connects
     * to them succeed.
     */
    private val listening = List(2) { ServerSocket(0, 1, InetAddress.getLoopbackAddress()) }
    /**
     * Binds an ephemeral port and closes it at once, so connecting to it is refused.
     */
    private val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    @After
    fun tearDown() {
        listening.forEach { it.close() }
        // Undoes the setMain of the view model test, so later tests get the normal Main
        // dispatcher.
        Dispatchers.resetMain()
    }

    private fun server(id: String, port: Int) = ServerEntry(id, id, "127.0.0.1:$port", "tcp", false)

    @Test
    fun orchestratorStopsByItsRuleAndStoresResultsPerNetwork() = runBlocking {
        val store = ProbeResultStore(app)
        val candidates = listOf(server("down", closedPort), server("up", listening[0].localPort), server("later", listening[1].localPort))
            .map { ProbeTarget(it, "tcp") }

        // The stop rule ends probing as soon as any completed result is Working.
        val done = ProbeOrchestrator(ProbeRunner(app, OkHttpClient()), store)
            .probeAll(candidates, NetworkType.WIFI) { completed -> completed.values.any { it.status == ProbeStatus.Working } }

        // "down" fails, "up" works and ends the run, so "later" is never probed and nothing is
        // stored for it.
        assertEquals(listOf("down", "up"), done.keys.toList())
        assertEquals(ProbeStatus.Failed, done.getValue("down").status)
        assertTrue(store.getResults("later", NetworkType.WIFI).isEmpty())
        // Stored for the network probed on, and still there when the store is read back.
        val reloaded = ProbeResultStore(app)
        assertEquals(ProbeStatus.Working, (reloaded.getResults("up", NetworkType.WIFI).single() as ProbeResult).status)
        // Results are kept per network type, so the probe on WIFI leaves CELLULAR empty.
        assertTrue(reloaded.getResults("up", NetworkType.CELLULAR).isEmpty())
    }

    @Test
    fun diagnoseRunProbesEveryServerAndShowsEachResult() {
        // The view model's coroutines run on Main; an unconfined test dispatcher runs them on this
        // thread.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val store = ProbeResultStore(app)
        val vm = DiagnoseViewModel(store, ProbeRunner(app, OkHttpClient()), app)

        val job = vm.run(listOf(server("up", listening[0].localPort), server("down", closedPort)), NetworkType.CELLULAR)
        // run returns a Job; joining it waits until both probes have finished.
        runBlocking { job.join() }

        val results = vm.results.value
        assertEquals(ProbeStatus.Working, results.getValue("up").status)
        // A working probe carries a measured latency.
        assertNotNull(results.getValue("up").latencyMs)
        assertEquals(ProbeStatus.Failed, results.getValue("down").status)
        assertEquals(ProbeStatus.Failed, (store.getResults("down", NetworkType.CELLULAR).single() as ProbeResult).status)
    }
}
