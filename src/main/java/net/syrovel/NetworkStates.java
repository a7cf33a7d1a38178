package net.syrovel;

import android.net.ConnectivityManager;

import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.trackers.NetworkStateTrackerKt;

/** The active network's state, read the way WorkManager's network tracker reads it. */
public final class NetworkStates {
    public static final String TAG = "NetworkStateSource";

    private NetworkStates() {
    }

    public static NetworkState activeState(ConnectivityManager connectivityManager) {
        return NetworkStateTrackerKt.getActiveNetworkState(connectivityManager, false);
    }
}
