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

/**
 * Keeps probe results per server id in a StateFlow and mirrors them to "results_json" as a JSON
 * object mapping each server id to an array of results.
 */
public final class ProbeResultStore {

    public final SharedPreferences prefs;
    public final MutableStateFlow resultsFlow;
    public final StateFlow resultsView;

    public ProbeResultStore(Context context) {
        Map results;
        this.prefs = context.getSharedPreferences("somon_probe", 0);
        MutableStateFlow flow = StateFlowKt.MutableStateFlow(MapsKt.emptyMap());
        this.resultsFlow = flow;
        this.resultsView = FlowKt.asStateFlow(flow);
        String string = this.prefs.getString("results_json", null);
        if (string != null) {
            // Any parse failure discards every stored result, not just the bad entry. This
            // includes a status name that ProbeStatus.valueOf rejects.
            try {
                JSONObject jSONObject = new JSONObject(string);
                Iterator<String> keys = jSONObject.keys();
                Iterator keyIterator = SequencesKt.asSequence(keys).iterator();
                Map linkedHashMap = new LinkedHashMap();
                while (keyIterator.hasNext()) {
                    String serverId = (String) keyIterator.next();
                    JSONArray jSONArray = jSONObject.getJSONArray(serverId);
                    IntRange indices = RangesKt.until(0, jSONArray.length());
                    ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(indices, 10));
                    IntIterator indexIterator = indices.iterator();
                    while (indexIterator.hasNext()) {
                        JSONObject item = jSONArray.getJSONObject(indexIterator.nextInt());
                        String transport = item.getString("transport");
                        String statusName = item.getString("status");
                        ProbeStatus status = ProbeStatus.valueOf(statusName);
                        // A missing latency_ms key also counts as null, matching how saveResult
                        // omits it.
                        Integer latencyMs = item.isNull("latency_ms") ? null : Integer.valueOf(item.optInt("latency_ms"));
                        long testedAt = item.getLong("tested_at");
                        // Entries without "net" get "", which never equals a NetworkType name, so
                        // getResults skips them.
                        String net = item.optString("net", "");
                        arrayList.add(new ProbeResult(transport, status, latencyMs, testedAt, net));
                    }
                    linkedHashMap.put(serverId, arrayList);
                }
                results = linkedHashMap;
            } catch (Exception unused) {
                results = MapsKt.emptyMap();
            }
        } else {
            results = MapsKt.emptyMap();
        }
        flow.setValue(results);
    }

    /**
     * Matches the stored network string against net.name(). Results saved under another network
     * type are not returned.
     */
    public final ArrayList getResults(String serverId, NetworkType net) {
        Iterable iterable = (List) ((Map) this.resultsFlow.getValue()).get(serverId);
        if (iterable == null) {
            iterable = CollectionsKt.emptyList();
        }
        ArrayList arrayList = new ArrayList();
        for (Object obj : iterable) {
            if (((ProbeResult) obj).networkType.equals(net.name())) {
                arrayList.add(obj);
            }
        }
        return arrayList;
    }

    public final void saveResult(String serverId, NetworkType net, ProbeResult result) {
        try {
            ProbeResult stamped = new ProbeResult(result.transport, result.status, result.latencyMs, result.testedAt, net.name());
            MutableStateFlow flow = this.resultsFlow;
            Map updated = MapsKt.toMutableMap((Map) flow.getValue());
            Iterable iterable = (List) updated.get(serverId);
            if (iterable == null) {
                iterable = CollectionsKt.emptyList();
            }
            ArrayList arrayList = new ArrayList();
            for (Object obj : iterable) {
                // Only one result per transport is kept. The new result replaces the old one and
                // goes to the end of the list.
                if (!java.util.Objects.equals(((ProbeResult) obj).transport, stamped.transport)) {
                    arrayList.add(obj);
                }
            }
            updated.put(serverId, CollectionsKt.plus(arrayList, stamped));
            // The flow is updated before serialization. If building the JSON throws, memory holds
            // the new result but the stored file does not.
            flow.setValue(updated);
            JSONObject jSONObject = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) flow.getValue()).entrySet()) {
                String key = (String) entry.getKey();
                Iterable entries = (List) entry.getValue();
                JSONArray jSONArray = new JSONArray();
                ArrayList finished = new ArrayList();
                for (Object obj2 : entries) {
                    // Results still in Testing stay in memory only and are gone once the store is
                    // rebuilt.
                    if (((ProbeResult) obj2).status != ProbeStatus.Testing) {
                        finished.add(obj2);
                    }
                }
                Iterator it = finished.iterator();
                while (it.hasNext()) {
                    ProbeResult probeResult = (ProbeResult) it.next();
                    JSONObject item = new JSONObject();
                    item.put("transport", probeResult.transport);
                    item.put("status", probeResult.status.name());
                    Number number = probeResult.latencyMs;
                    if (number != null) {
                        item.put("latency_ms", number.intValue());
                    }
                    item.put("tested_at", probeResult.testedAt);
                    item.put("net", probeResult.networkType);
                    jSONArray.put(item);
                }
                jSONObject.put(key, jSONArray);
            }
            // The whole map is rewritten on every save.
            this.prefs.edit().putString("results_json", jSONObject.toString()).apply();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked JSON exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
