/*
 * Final fields describing one server's tunnel setup: id, display name, raw config text, protocol
 * and an extra map. copy$default derives a new instance with new config text and, depending on one
 * mask bit, a new protocol, while equals, hashCode and toString all cover the same five fields.
 */
package app.vpn;

import common.Outlines;
import kotlin.jvm.internal.Intrinsics;

import java.util.Map;

public final class ProtocolConfig {
    public final String configText;
    public final Map extra;
    public final String serverId;
    public final String serverName;
    public final VpnProtocol protocol;

    /**
     * All five arguments are rejected when null; extra is stored as given, so the caller's map is
     * the one held.
     */
    public ProtocolConfig(String serverId, String serverName, String configText, VpnProtocol protocol, Map extra) {
        Intrinsics.checkNotNullParameter(serverId, "serverId");
        Intrinsics.checkNotNullParameter(serverName, "serverName");
        Intrinsics.checkNotNullParameter(configText, "configText");
        Intrinsics.checkNotNullParameter(protocol, "protocol");
        Intrinsics.checkNotNullParameter(extra, "extra");
        this.serverId = serverId;
        this.serverName = serverName;
        this.configText = configText;
        this.protocol = protocol;
        this.extra = extra;
    }

    /**
     * configText always comes from the argument, while serverId, serverName and extra come from
     * source, with extra being the same map object. Only the 8 bit is tested: mask 9 keeps
     * source.protocol as 8 does, while mask 0 or 1 takes the protocol argument, which then must be
     * non-null.
     */
    public static ProtocolConfig copy$default(ProtocolConfig source, String configText, VpnProtocol protocol, int mask) {
        // Bit 8 of the mask keeps the current protocol
        VpnProtocol newProtocol = (mask & 8) != 0 ? source.protocol : protocol;
        String serverId = source.serverId;
        Intrinsics.checkNotNullParameter(serverId, "serverId");
        String serverName = source.serverName;
        Intrinsics.checkNotNullParameter(serverName, "serverName");
        Intrinsics.checkNotNullParameter(configText, "configText");
        Intrinsics.checkNotNullParameter(newProtocol, "protocol");
        Map extra = source.extra;
        Intrinsics.checkNotNullParameter(extra, "extra");
        return new ProtocolConfig(serverId, serverName, configText, newProtocol, extra);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProtocolConfig)) {
            return false;
        }
        ProtocolConfig protocolConfig = (ProtocolConfig) obj;
        if (!Intrinsics.areEqual(this.serverId, protocolConfig.serverId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.serverName, protocolConfig.serverName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.configText, protocolConfig.configText)) {
            return false;
        }
        // Identity comparison is enough here, as each enum constant is a single instance.
        if (this.protocol != protocolConfig.protocol) {
            return false;
        }
        if (!Intrinsics.areEqual(this.extra, protocolConfig.extra)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds serverId, serverName and configText through Outlines.mixHash with factor 31, then
        // adds protocol, multiplies by 31 and adds extra, so every field equals compares feeds the
        // hash.
        return this.extra.hashCode() + ((this.protocol.hashCode() + Outlines.mixHash(Outlines.mixHash(this.serverId.hashCode() * 31, this.serverName, 31), this.configText, 31)) * 31);
    }

    public final String toString() {
        return "ProtocolConfig(serverId=" + this.serverId + ", serverName=" + this.serverName + ", configText=" + this.configText + ", protocol=" + this.protocol + ", extra=" + this.extra + ")";
    }
}
