/*
 * Gives the tunnel the fixed name awg0 and logs each new state under the AmneziaWgRunner tag; a
 * null state fails the not-null check first.
 */
package app.vpn;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import org.amnezia.awg.backend.Tunnel;

public final class AmneziaWgTunnelListener implements Tunnel {
    @Override
    public final String getName() {
        return "awg0";
    }

    @Override
    public final void onStateChange(State newState) {
        Intrinsics.checkNotNullParameter(newState, "newState");
        Log.i("AmneziaWgRunner", "AmneziaWG state: ".concat(newState.toString()));
    }
}
