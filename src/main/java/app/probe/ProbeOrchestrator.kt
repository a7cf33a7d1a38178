package app.probe

import app.connect.ProbeResultStore
import app.vpn.NetworkType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Probes candidate servers one after another, storing each result, until [probeAll]'s rule says stop. */
class ProbeOrchestrator(private val runner: ProbeRunner, private val store: ProbeResultStore) {

    /** Returns the results by server id; [shouldStop] sees them after each probe. */
    suspend fun probeAll(
        candidates: List<ProbeTarget>,
        network: NetworkType,
        shouldStop: (Map<String, ProbeResult>) -> Boolean,
    ): Map<String, ProbeResult> {
        val completed = LinkedHashMap<String, ProbeResult>()
        for (target in candidates) {
            val result = withContext(Dispatchers.IO) { runner.probe(target) }
            store.saveResult(target.server.id, network, result)
            completed[target.server.id] = result
            if (shouldStop(completed)) break
        }
        return completed
    }
}
