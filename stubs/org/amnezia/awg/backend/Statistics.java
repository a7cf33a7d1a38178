// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg, a wireguard-android fork): the native
// Go backend can't run on the JVM/Robolectric, so this plain-Java version is written from its callers.
package org.amnezia.awg.backend;

import java.util.LinkedHashMap;
import java.util.Map;

import org.amnezia.awg.crypto.Key;

/** A snapshot of per-peer traffic counters and handshake times for one tunnel. */
public final class Statistics {
    /** Counters for one peer; a handshake time of 0 means no handshake yet. */
    public record PeerStats(long rxBytes, long txBytes, long latestHandshakeEpochMillis) {}

    private final Map<Key, PeerStats> stats = new LinkedHashMap<>();

    void add(Key key, long rxBytes, long txBytes, long latestHandshakeEpochMillis) {
        stats.put(key, new PeerStats(rxBytes, txBytes, latestHandshakeEpochMillis));
    }

    /** Public keys of the peers in this snapshot, in config order; empty for a DOWN tunnel. */
    public Key[] peers() {
        return stats.keySet().toArray(new Key[0]);
    }

    /** Stats of one peer, or null if the peer is not in this snapshot. */
    public PeerStats peer(Key key) {
        return stats.get(key);
    }

    public long totalRx() {
        return stats.values().stream().mapToLong(PeerStats::rxBytes).sum();
    }

    public long totalTx() {
        return stats.values().stream().mapToLong(PeerStats::txBytes).sum();
    }
}
