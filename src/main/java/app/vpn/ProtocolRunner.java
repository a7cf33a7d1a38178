package app.vpn;

import android.content.Context;

/**
 * Start, stop and stats operations for one tunnel protocol.
 */
public interface ProtocolRunner {
    TunnelStatsSnapshot readStats();

    Object start(ProtocolConfig protocolConfig, Context context, A4.d_2 continuation);

    Object stop(A4.d_2 continuation);
}
