package net.syrovel;

import M1.q_2;

import X4.X_2;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import app.vpn.NetworkMonitor;
import app.vpn.NetworkType;

/**
 * Any kind other than 0 is treated as a NetworkMonitor owner in onCapabilitiesChanged and onLost.
 * onAvailable handles only kind 1.
 */
public final class NetworkMonitorCallback extends ConnectivityManager.NetworkCallback {
    // kind 0: owner is a NetworkStateSource; kind 1: owner is a NetworkMonitor
    public final int kind;
    public final Object owner;

    public NetworkMonitorCallback(int i, Object obj) {
        this.kind = i;
        this.owner = obj;
        super();
    }

    @Override
    public void onAvailable(Network network) {
        switch (this.kind) {
            case 1:
                K4.k_2.e(network, "network");
                Log.i("NetworkMonitor", "Network available: " + network);

                // Capabilities are null for a network the system no longer knows; such a network
                // is not recorded.
                NetworkCapabilities nc = ((NetworkMonitor) this.owner).connectivityManager.getNetworkCapabilities(network);
                if (nc != null) {
                    NetworkMonitor monitor = (NetworkMonitor) this.owner;
                    // Every write to activeNetworks here holds the map's own lock.
                    synchronized (monitor.activeNetworks) {
                        monitor.activeNetworks.put(network, nc);
                    }
                }

                X_2 hasNetworkFlow = ((NetworkMonitor) this.owner).hasNetwork;
                Boolean available = true;
                hasNetworkFlow.getClass();
                hasNetworkFlow.j(null, available);

                // Prefer the transport computed from all tracked networks. A NONE result falls
                // back to this network's own transport.
                NetworkType forced = NetworkMonitor.computeTransport((NetworkMonitor) this.owner);
                if (forced == NetworkType.NONE) {
                    forced = null;
                }
                if (forced == null) {
                    forced = ((NetworkMonitor) this.owner).transportOf(network);
                }
                NetworkType networkType = forced;

                // Read before overwriting, so the switch check below compares old against new.
                NetworkType old = (NetworkType) ((NetworkMonitor) this.owner).transport.getValue();
                X_2 transportFlow = ((NetworkMonitor) this.owner).transport;
                transportFlow.getClass();
                transportFlow.j(null, networkType);

                // Publish change timestamps at most every 500 ms
                long now = System.currentTimeMillis();
                // Within 500 ms of the last change, both the timestamp and the switch report are
                // skipped. For example, events at 1000 and 1300 ms publish only the first.
                if (now - ((NetworkMonitor) this.owner).lastChangeMillis >= 500) {
                    ((NetworkMonitor) this.owner).lastChangeMillis = now;
                    X_2 lastSeenFlow = ((NetworkMonitor) this.owner).lastSeenAt;
                    Long changedAt = now;
                    lastSeenFlow.getClass();
                    lastSeenFlow.j(null, changedAt);

                    // Leaving NONE is a first connection, not a switch.
                    if (old != networkType && old != NetworkType.NONE) {
                        NetworkMonitor.onTransportSwitch((NetworkMonitor) this.owner, old, networkType, now, "available");
                    }
                }
                return;
            default:
                super.onAvailable(network);
                return;
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (this.kind) {
            case 0:
                K4.k_2.e(network, "network");
                K4.k_2.e(capabilities, "capabilities");
                q_2 logger = q_2.c();
                String tag = NetworkStates.TAG;
                capabilities.toString();
                logger.getClass();
                NetworkStateSource source = (NetworkStateSource) this.owner;
                // Both capability changes and losses rebuild the whole state from
                // connectivityManager rather than from the passed network.
                source.update(NetworkStates.activeState(source.connectivityManager));
                return;
            default:
                K4.k_2.e(network, "network");
                K4.k_2.e(capabilities, "caps");

                NetworkMonitor monitor = (NetworkMonitor) this.owner;
                synchronized (monitor.activeNetworks) {
                    monitor.activeNetworks.put(network, capabilities);
                }

                boolean isInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                NetworkType newTransport = NetworkMonitor.computeTransport((NetworkMonitor) this.owner);
                NetworkType oldTransport = (NetworkType) ((NetworkMonitor) this.owner).transport.getValue();

                // Here hasNetwork only goes from false to true, and only for a network with
                // INTERNET capability.
                if (isInternet && !((Boolean) ((NetworkMonitor) this.owner).hasNetwork.getValue()).booleanValue()) {
                    X_2 hasNetworkFlow = ((NetworkMonitor) this.owner).hasNetwork;
                    Boolean available = true;
                    hasNetworkFlow.getClass();
                    hasNetworkFlow.j(null, available);

                    long now = System.currentTimeMillis();
                    if (now - ((NetworkMonitor) this.owner).lastChangeMillis >= 500) {
                        ((NetworkMonitor) this.owner).lastChangeMillis = now;
                        X_2 lastSeenFlow = ((NetworkMonitor) this.owner).lastSeenAt;
                        Long changedAt = now;
                        lastSeenFlow.getClass();
                        lastSeenFlow.j(null, changedAt);
                    }
                }

                // NONE is never published here; onLost publishes the drop to no transport.
                if (newTransport != oldTransport && newTransport != NetworkType.NONE) {
                    X_2 transportFlow = ((NetworkMonitor) this.owner).transport;
                    transportFlow.getClass();
                    transportFlow.j(null, newTransport);

                    if (oldTransport != NetworkType.NONE) {
                        NetworkMonitor.onTransportSwitch((NetworkMonitor) this.owner, oldTransport, newTransport, System.currentTimeMillis(), "caps");
                    }
                }
                return;
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (this.kind) {
            case 0:
                K4.k_2.e(network, "network");
                q_2 logger = q_2.c();
                String tag = NetworkStates.TAG;
                logger.getClass();
                NetworkStateSource source = (NetworkStateSource) this.owner;
                source.update(NetworkStates.activeState(source.connectivityManager));
                return;
            default:
                K4.k_2.e(network, "network");
                Log.i("NetworkMonitor", "Network lost: " + network);

                // Remove the lost network first, so computeTransport sees only the remaining ones.
                NetworkMonitor monitor = (NetworkMonitor) this.owner;
                synchronized (monitor.activeNetworks) {
                    NetworkCapabilities remove = (NetworkCapabilities) monitor.activeNetworks.remove(network);
                }

                NetworkType oldTransport = (NetworkType) ((NetworkMonitor) this.owner).transport.getValue();
                NetworkType newTransport = NetworkMonitor.computeTransport((NetworkMonitor) this.owner);

                X_2 hasNetworkFlow = ((NetworkMonitor) this.owner).hasNetwork;
                NetworkType networkType = NetworkType.NONE;
                // True while the remaining networks still yield a non-NONE transport.
                Boolean connected = newTransport != networkType;
                hasNetworkFlow.getClass();
                hasNetworkFlow.j(null, connected);

                if (oldTransport != newTransport) {
                    X_2 transportFlow = ((NetworkMonitor) this.owner).transport;
                    transportFlow.getClass();
                    transportFlow.j(null, newTransport);

                    // Unlike the other handlers, a transport change on loss always updates the
                    // timestamp, with no 500 ms throttle.
                    long now = System.currentTimeMillis();
                    ((NetworkMonitor) this.owner).lastChangeMillis = now;
                    X_2 lastSeenFlow = ((NetworkMonitor) this.owner).lastSeenAt;
                    Long changedAt = now;
                    lastSeenFlow.getClass();
                    lastSeenFlow.j(null, changedAt);

                    // A switch is reported only between two real transports. Going to or from NONE
                    // is not reported.
                    if (oldTransport != NetworkType.NONE && newTransport != NetworkType.NONE) {
                        NetworkMonitor.onTransportSwitch((NetworkMonitor) this.owner, oldTransport, newTransport, now, "lost");
                    }
                }
                return;
        }
    }
}
