package app.diagnose

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.connect.ProbeResultStore
import app.connect.ServerEntry
import app.probe.ProbeOrchestrator
import app.probe.ProbeResult
import app.probe.ProbeRunner
import app.probe.ProbeTarget
import app.vpn.NetworkType
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The diagnose screen: probes each server once and shows the results as they come in. */
class DiagnoseViewModel(
    private val store: ProbeResultStore,
    private val runner: ProbeRunner,
    application: Application,
) : AndroidViewModel(application) {

    private val _results = MutableStateFlow<Map<String, ProbeResult>>(emptyMap())

    /** The last run's result per server id. */
    val results: StateFlow<Map<String, ProbeResult>> = _results.asStateFlow()

    /** Probes every server over its own transport on [network]; each result is also stored for that network. */
    fun run(servers: List<ServerEntry>, network: NetworkType): Job {
        _results.value = emptyMap()
        return viewModelScope.launch {
            ProbeOrchestrator(runner, store).probeAll(servers.map { ProbeTarget(it, it.transport) }, network) { completed ->
                // Shown after each probe; a diagnose run never stops early.
                _results.value = completed.toMap()
                false
            }
        }
    }
}
