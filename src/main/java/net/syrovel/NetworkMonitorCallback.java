/*
 * Receives connectivity callbacks for one of two owners, chosen by kind. For a NetworkStateSource,
 * capability changes and losses recompute the active network state and push it to the source,
 * while availability is left to the base callback. For a NetworkMonitor, each event first updates
 * the shared activeNetworks map under that map's own lock. It then derives the overall transport
 * from the map through computeTransport and publishes the hasNetwork, transport and lastSeenAt
 * flows. Switches away from a previous non-NONE transport are reported through onTransportSwitch.
 */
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

public final class NetworkMonitorCallback extends ConnectivityManager.NetworkCallback {
    // kind 0: owner is a NetworkStateSource; kind 1: owner is a NetworkMonitor
    public final int kind;
    /**
     * Must match kind, because each branch casts it without checking; a wrong type fails with
     * ClassCastException on the first callback.
     */
    public final Object owner;

    public NetworkMonitorCallback(int kind, Object owner) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onAvailable(Network network) {
        switch (this.kind) {
            case 1:
                Intrinsics.checkNotNullParameter(network, "network");
                Log.i("NetworkMonitor", "Network available: " + network);

                // When the manager reports no capabilities, the network is not added to
                // activeNetworks, so computeTransport does not see it.
                NetworkCapabilities capabilities = ((NetworkMonitor) this.owner).connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null) {
                    NetworkMonitor monitor = (NetworkMonitor) this.owner;
                    synchronized (monitor.activeNetworks) {
                        monitor.activeNetworks.put(network, capabilities);
                    }
                }

                MutableStateFlow hasNetworkFlow = ((NetworkMonitor) this.owner).hasNetwork;
                hasNetworkFlow.setValue(true);

                // The transport computed across all recorded networks takes priority. Only when it
                // is NONE does this network's own transport decide, so a network whose
                // capabilities were not recorded still yields a transport.
                NetworkType newTransport = NetworkMonitor.computeTransport((NetworkMonitor) this.owner);
                if (newTransport == NetworkType.NONE) {
                    newTransport = null;
                }
                if (newTransport == null) {
                    newTransport = ((NetworkMonitor) this.owner).transportOf(network);
                }

                // Read before the set, so the switch check below compares against the previous
                // value.
                NetworkType oldTransport = (NetworkType) ((NetworkMonitor) this.owner).transport.getValue();
                MutableStateFlow transportFlow = ((NetworkMonitor) this.owner).transport;
                transportFlow.setValue(newTransport);

                // Publish change timestamps at most every 500 ms
                long now = System.currentTimeMillis();
                // Events within 500 ms of the last recorded change still update hasNetwork and
                // transport but leave lastSeenAt unchanged and report no switch. For example, an
                // event 300 ms after the previous change reports nothing.
                if (now - ((NetworkMonitor) this.owner).lastChangeMillis >= 500) {
                    ((NetworkMonitor) this.owner).lastChangeMillis = now;
                    MutableStateFlow lastSeenFlow = ((NetworkMonitor) this.owner).lastSeenAt;
                    lastSeenFlow.setValue(now);

                    // A first connection, coming from NONE, is not reported as a switch.
                    if (oldTransport != newTransport && oldTransport != NetworkType.NONE) {
                        NetworkMonitor.onTransportSwitch((NetworkMonitor) this.owner, oldTransport, newTransport, now, "available");
                    }
                }
                return;
            default:
                // Kind 0 has no handling of its own for availability.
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
                logger.debug(NetworkStates.TAG, "Network capabilities changed: " + capabilities);
                NetworkStateSource source = (NetworkStateSource) this.owner;
                // The event's own network and capabilities are only logged; the state is
                // recomputed from the connectivity manager as a whole.
                source.update(NetworkStates.activeState(source.connectivityManager));
                return;
            default:
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(capabilities, "caps");

                NetworkMonitor monitor = (NetworkMonitor) this.owner;
                synchronized (monitor.activeNetworks) {
                    monitor.activeNetworks.put(network, capabilities);
                }

                // Only a network offering internet can flip hasNetwork from false to true here,
                // and this path never sets it to false.
                boolean isInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                NetworkType newTransport = NetworkMonitor.computeTransport(monitor);
                NetworkType oldTransport = monitor.transport.getValue();

                if (isInternet && !monitor.hasNetwork.getValue().booleanValue()) {
                    MutableStateFlow hasNetworkFlow = monitor.hasNetwork;
                    hasNetworkFlow.setValue(true);

                    long now = System.currentTimeMillis();
                    // Uses the same 500 ms throttle as onAvailable, but here it guards only
                    // lastSeenAt.
                    if (now - monitor.lastChangeMillis >= 500) {
                        monitor.lastChangeMillis = now;
                        MutableStateFlow lastSeenFlow = monitor.lastSeenAt;
                        lastSeenFlow.setValue(now);
                    }
                }

                // A computed NONE is never published here, so a capability change cannot clear the
                // transport; clearing it is left to onLost.
                if (newTransport != oldTransport && newTransport != NetworkType.NONE) {
                    MutableStateFlow transportFlow = monitor.transport;
                    transportFlow.setValue(newTransport);

                    if (oldTransport != NetworkType.NONE) {
                        NetworkMonitor.onTransportSwitch(monitor, oldTransport, newTransport, System.currentTimeMillis(), "caps");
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
                logger.debug(NetworkStates.TAG, "Network connection lost");
                NetworkStateSource source = (NetworkStateSource) this.owner;
                source.update(NetworkStates.activeState(source.connectivityManager));
                return;
            default:
                Intrinsics.checkNotNullParameter(network, "network");
                Log.i("NetworkMonitor", "Network lost: " + network);

                NetworkMonitor monitor = (NetworkMonitor) this.owner;
                synchronized (monitor.activeNetworks) {
                    monitor.activeNetworks.remove(network);
                }

                // Although read after the removal, the value comes from the flow, so it still
                // reflects the state before this loss.
                NetworkType oldTransport = monitor.transport.getValue();
                NetworkType newTransport = NetworkMonitor.computeTransport(monitor);

                MutableStateFlow hasNetworkFlow = monitor.hasNetwork;
                // Unlike the other handlers, hasNetwork here follows the recomputed transport and
                // can become false.
                Boolean connected = newTransport != NetworkType.NONE;
                hasNetworkFlow.setValue(connected);

                if (oldTransport != newTransport) {
                    MutableStateFlow transportFlow = monitor.transport;
                    transportFlow.setValue(newTransport);

                    // Losses are not throttled: any transport change always stamps
                    // lastChangeMillis and lastSeenAt.
                    long now = System.currentTimeMillis();
                    monitor.lastChangeMillis = now;
                    MutableStateFlow lastSeenFlow = monitor.lastSeenAt;
                    lastSeenFlow.setValue(now);

                    // Falling to NONE or coming from NONE is not a switch. Only a change between
                    // two transports is reported, such as losing one network while another
                    // transport remains.
                    if (oldTransport != NetworkType.NONE && newTransport != NetworkType.NONE) {
                        NetworkMonitor.onTransportSwitch(monitor, oldTransport, newTransport, now, "lost");
                    }
                }
                return;
        }
    }
}
