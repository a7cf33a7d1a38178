/*
 * A Function0 whose invoke reads from the VpnConnectionManager it was given. Selectors 0 and 1
 * return the current values of two lockdownStore flows, and 2 returns the stored protocol_lock
 * string.
 */
package app.vpn;

import kotlin.jvm.functions.Function0;

/** Reads one piece of connection manager state, chosen by the selector. */
public final class StateSupplier implements Function0 {
    public final int selector;
    public final VpnConnectionManager this$0;

    public StateSupplier(VpnConnectionManager vpnConnectionManager, int selector) {
        this.selector = selector;
        this.this$0 = vpnConnectionManager;
    }

    @Override
    public final Object invoke() {
        switch (this.selector) {
            case 0:
                return this.this$0.lockdownStore.autoReconnectState.flow.getValue();
            case 1:
                return this.this$0.lockdownStore.quietState.flow.getValue();
            case 2:
                return this.this$0.entitlementCache.prefs.getString("protocol_lock", null);
            // Any other selector, including a negative one, falls through to the active tunnel
            // stats from the smart connect engine.
            default:
                return this.this$0.smartConnectEngine.readActiveTunnelStats();
        }
    }
}
