package app.vpn;

import kotlin.coroutines.Continuation;

import android.content.Context;

/**
 * Start, stop and stats operations for one tunnel protocol.
 */
public interface ProtocolRunner {
    TunnelStatsSnapshot readStats();

    Object start(ProtocolConfig protocolConfig, Context context, Continuation continuation);

    Object stop(Continuation continuation);
}
