// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg, a wireguard-android fork): the native
// Go backend can't run on the JVM/Robolectric, so this plain-Java version is written from its callers.
package org.amnezia.awg.backend;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.amnezia.awg.config.Config;

/**
 * Records tunnel state in memory instead of driving the native tunnel. No packets move: an UP
 * tunnel reports, for every configured peer, a handshake at the moment it came up and zero byte
 * counters. Bringing a tunnel UP requests {@link VpnService} with startService while none of
 * its own is running; the holder below completes once that service is created.
 */
public final class GoBackend {
    /** Completed by {@link VpnService#onCreate}; callers wait on it with get(long, TimeUnit). */
    private static volatile CompletableFuture<VpnService> vpnService = new CompletableFuture<>();

    private record Running(Config config, long upAtEpochMillis) {}

    private final Context context;
    private final Map<Tunnel, Running> running = new HashMap<>();

    public GoBackend(Context context) {
        this.context = context;
    }

    public synchronized Tunnel.State getState(Tunnel tunnel) {
        return running.containsKey(tunnel) ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    /**
     * Moves the tunnel to UP, DOWN or the opposite of its current state (TOGGLE) and returns the
     * new state. UP needs a config; UP again with a different config replaces it and restarts the
     * handshake clock. {@link Tunnel#onStateChange} is called only when the state changes.
     */
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Objects.requireNonNull(tunnel, "tunnel");
        Objects.requireNonNull(state, "state");
        Tunnel.State previous;
        Tunnel.State next;
        synchronized (this) {
            previous = getState(tunnel);
            next = state == Tunnel.State.TOGGLE
                    ? (previous == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP) : state;
            if (next == Tunnel.State.UP) {
                if (config == null) throw new IllegalArgumentException("Tunnel " + tunnel.getName() + ": cannot bring UP without a config");
                if (!vpnService.isDone()) context.startService(new Intent(context, VpnService.class));
                Running current = running.get(tunnel);
                if (current == null || current.config() != config)
                    running.put(tunnel, new Running(config, System.currentTimeMillis()));
            } else {
                running.remove(tunnel);
            }
        }
        if (next != previous) tunnel.onStateChange(next);
        return next;
    }

    /** For an UP tunnel, one entry per configured peer; for a DOWN tunnel, an empty snapshot. */
    public synchronized Statistics getStatistics(Tunnel tunnel) {
        Statistics stats = new Statistics();
        Running r = running.get(tunnel);
        if (r != null) {
            for (Config.Peer peer : r.config().getPeers()) stats.add(peer.getPublicKey(), 0L, 0L, r.upAtEpochMillis());
        }
        return stats;
    }

    /** The VpnService declared in the manifest; publishes itself to the holder while it exists. */
    public static class VpnService extends android.net.VpnService {
        @Override
        public void onCreate() {
            super.onCreate();
            vpnService.complete(this);
        }

        @Override
        public void onDestroy() {
            if (vpnService.getNow(null) == this) vpnService = new CompletableFuture<>();
            super.onDestroy();
        }
    }
}
