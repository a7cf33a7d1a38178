package net.syrovel;

import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.flow.MutableStateFlow;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import androidx.work.Logger;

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
        super();
        this.kind = i;
        this.owner = obj;
    }

    @Override
    public void onAvailable(Network network) {
        switch (this.kind) {
            case 1:
                Intrinsics.checkNotNullParameter(network, "network");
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

                MutableStateFlow hasNetworkFlow = ((NetworkMonitor) this.owner).hasNetwork;
                Boolean available = true;
                hasNetworkFlow.setValue(available);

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
                MutableStateFlow transportFlow = ((NetworkMonitor) this.owner).transport;
                transportFlow.setValue(networkType);

                // Publish change timestamps at most every 500 ms
                long now = System.currentTimeMillis();
                // Within 500 ms of the last change, both the timestamp and the switch report are
                // skipped. For example, events at 1000 and 1300 ms publish only the first.
                if (now - ((NetworkMonitor) this.owner).lastChangeMillis >= 500) {
                    ((NetworkMonitor) this.owner).lastChangeMillis = now;
                    MutableStateFlow lastSeenFlow = ((NetworkMonitor) this.owner).lastSeenAt;
                    Long changedAt = now;
                    lastSeenFlow.setValue(changedAt);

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
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(capabilities, "capabilities");
                Logger logger = Logger.get();
                String tag = NetworkStates.TAG;
                logger.debug(tag, "Network capabilities changed: " + capabilities);
                NetworkStateSource source = (NetworkStateSource) this.owner;
                // Both capability changes and losses rebuild the whole state from
                // connectivityManager rather than from the passed network.
                source.update(NetworkStates.activeState(source.connectivityManager));
                return;
            default:
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(capabilities, "caps");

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
                    MutableStateFlow hasNetworkFlow = ((NetworkMonitor) this.owner).hasNetwork;
                    Boolean available = true;
                    hasNetworkFlow.setValue(available);

                    long now = System.currentTimeMillis();
                    if (now - ((NetworkMonitor) this.owner).lastChangeMillis >= 500) {
                        ((NetworkMonitor) this.owner).lastChangeMillis = now;
                        MutableStateFlow lastSeenFlow = ((NetworkMonitor) this.owner).lastSeenAt;
                        Long changedAt = now;
                        lastSeenFlow.setValue(changedAt);
                    }
                }

                // NONE is never published here; onLost publishes the drop to no transport.
                if (newTransport != oldTransport && newTransport != NetworkType.NONE) {
                    MutableStateFlow transportFlow = ((NetworkMonitor) this.owner).transport;
                    transportFlow.setValue(newTransport);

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
                Intrinsics.checkNotNullParameter(network, "network");
                Logger logger = Logger.get();
                String tag = NetworkStates.TAG;
                logger.debug(tag, "Network connection lost");
                NetworkStateSource source = (NetworkStateSource) this.owner;
                source.update(NetworkStates.activeState(source.connectivityManager));
                return;
            default:
                Intrinsics.checkNotNullParameter(network, "network");
                Log.i("NetworkMonitor", "Network lost: " + network);

                // Remove the lost network first, so computeTransport sees only the remaining ones.
                NetworkMonitor monitor = (NetworkMonitor) this.owner;
                synchronized (monitor.activeNetworks) {
                    NetworkCapabilities remove = (NetworkCapabilities) monitor.activeNetworks.remove(network);
                }

                NetworkType oldTransport = (NetworkType) ((NetworkMonitor) this.owner).transport.getValue();
                NetworkType newTransport = NetworkMonitor.computeTransport((NetworkMonitor) this.owner);

                MutableStateFlow hasNetworkFlow = ((NetworkMonitor) this.owner).hasNetwork;
                NetworkType networkType = NetworkType.NONE;
                // True while the remaining networks still yield a non-NONE transport.
                Boolean connected = newTransport != networkType;
                hasNetworkFlow.setValue(connected);

                if (oldTransport != newTransport) {
                    MutableStateFlow transportFlow = ((NetworkMonitor) this.owner).transport;
                    transportFlow.setValue(newTransport);

                    // Unlike the other handlers, a transport change on loss always updates the
                    // timestamp, with no 500 ms throttle.
                    long now = System.currentTimeMillis();
                    ((NetworkMonitor) this.owner).lastChangeMillis = now;
                    MutableStateFlow lastSeenFlow = ((NetworkMonitor) this.owner).lastSeenAt;
                    Long changedAt = now;
                    lastSeenFlow.setValue(changedAt);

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
