/*
 * Keeps probe results per server in memory, as a map from server id to a list of ProbeResult
 * published through a StateFlow. The same map is mirrored as one JSON string in a private
 * preferences file. The constructor loads that JSON once. saveResult replaces one transport's
 * entry, updates the flow and then rewrites the whole JSON. getResults reads the current flow
 * value filtered by network.
 */
package app.connect;

import app.probe.ProbeResult;
import app.probe.ProbeStatus;
import app.vpn.NetworkType;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.sequences.SequencesKt;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProbeResultStore {

    public final SharedPreferences prefs;
    /**
     * Holds the current map. Each save replaces it with a new map rather than changing it in
     * place.
     */
    public final MutableStateFlow resultsFlow;
    public final StateFlow resultsView;

    public ProbeResultStore(Context context) {
        Map results;
        this.prefs = context.getSharedPreferences("somon_probe", Context.MODE_PRIVATE);
        MutableStateFlow flow = StateFlowKt.MutableStateFlow(MapsKt.emptyMap());
        this.resultsFlow = flow;
        // Read-only view for observers, reflecting every setValue on resultsFlow.
        this.resultsView = FlowKt.asStateFlow(flow);
        String storedJson = this.prefs.getString("results_json", null);
        if (storedJson != null) {
            // Any parse failure discards all stored data and falls back to an empty map, never a
            // partial one. Examples are a status name that ProbeStatus.valueOf rejects or a
            // missing required field.
            try {
                JSONObject root = new JSONObject(storedJson);
                Iterator<String> keys = root.keys();
                Iterator keyIterator = SequencesKt.asSequence(keys).iterator();
                Map parsedResults = new LinkedHashMap();
                while (keyIterator.hasNext()) {
                    String serverId = (String) keyIterator.next();
                    JSONArray resultArray = root.getJSONArray(serverId);
                    IntRange indices = RangesKt.until(0, resultArray.length());
                    ArrayList parsed = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
                    IntIterator indexIterator = indices.iterator();
                    while (indexIterator.hasNext()) {
                        JSONObject item = resultArray.getJSONObject(indexIterator.nextInt());
                        String transport = item.getString("transport");
                        String statusName = item.getString("status");
                        ProbeStatus status = ProbeStatus.valueOf(statusName);
                        // isNull is true both for an absent key and for an explicit JSON null, so
                        // a result saved without latency reloads with null latency.
                        Integer latencyMs = item.isNull("latency_ms") ? null : Integer.valueOf(item.optInt("latency_ms"));
                        long testedAt = item.getLong("tested_at");
                        // An entry without a net field loads with an empty network name, which
                        // getResults never matches.
                        String net = item.optString("net", "");
                        parsed.add(new ProbeResult(transport, status, latencyMs, testedAt, net));
                    }
                    parsedResults.put(serverId, parsed);
                }
                results = parsedResults;
            } catch (Exception unused) {
                results = MapsKt.emptyMap();
            }
        } else {
            results = MapsKt.emptyMap();
        }
        flow.setValue(results);
    }

    /**
     * Returns a new list of this server's results whose stored network name equals net.name(). An
     * unknown server yields an empty list.
     */
    public final ArrayList getResults(String serverId, NetworkType net) {
        Iterable stored = (List) ((Map) this.resultsFlow.getValue()).get(serverId);
        if (stored == null) {
            stored = CollectionsKt.emptyList();
        }
        ArrayList matching = new ArrayList();
        for (Object result : stored) {
            if (((ProbeResult) result).networkType.equals(net.name())) {
                matching.add(result);
            }
        }
        return matching;
    }

    public final void saveResult(String serverId, NetworkType net, ProbeResult result) {
        try {
            // Copies the result with the network name attached, replacing whatever network tag the
            // caller's result carried.
            ProbeResult stamped = new ProbeResult(result.transport, result.status, result.latencyMs, result.testedAt, net.name());
            MutableStateFlow flow = this.resultsFlow;
            Map updated = MapsKt.toMutableMap((Map) flow.getValue());
            Iterable existing = (List) updated.get(serverId);
            if (existing == null) {
                existing = CollectionsKt.emptyList();
            }
            ArrayList kept = new ArrayList();
            // Drops every earlier result with the same transport, whatever its network, and then
            // appends the new one at the end. For example, with x and y both on network A, saving
            // y on network B leaves x on A and y on B.
            for (Object previous : existing) {
                if (!java.util.Objects.equals(((ProbeResult) previous).transport, stamped.transport)) {
                    kept.add(previous);
                }
            }
            updated.put(serverId, CollectionsKt.plus(kept, stamped));
            // The flow is updated before the JSON is written, so observers see the new result even
            // if persisting fails.
            flow.setValue(updated);
            JSONObject root = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) flow.getValue()).entrySet()) {
                String key = (String) entry.getKey();
                Iterable entries = (List) entry.getValue();
                JSONArray resultArray = new JSONArray();
                ArrayList finished = new ArrayList();
                for (Object entryResult : entries) {
                    // Results still in Testing status are skipped, so after a restart only
                    // finished probes remain.
                    if (((ProbeResult) entryResult).status != ProbeStatus.Testing) {
                        finished.add(entryResult);
                    }
                }
                Iterator it = finished.iterator();
                while (it.hasNext()) {
                    ProbeResult probeResult = (ProbeResult) it.next();
                    JSONObject item = new JSONObject();
                    item.put("transport", probeResult.transport);
                    item.put("status", probeResult.status.name());
                    Number latencyMs = probeResult.latencyMs;
                    // A null latency is left out of the object, and the loader reads it back as
                    // null.
                    if (latencyMs != null) {
                        item.put("latency_ms", latencyMs.intValue());
                    }
                    item.put("tested_at", probeResult.testedAt);
                    item.put("net", probeResult.networkType);
                    resultArray.put(item);
                }
                root.put(key, resultArray);
            }
            this.prefs.edit().putString("results_json", root.toString()).apply();
        } catch (Throwable thrown) {
            // Any failure, including checked JSON exceptions, reaches the caller unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked JSON exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
