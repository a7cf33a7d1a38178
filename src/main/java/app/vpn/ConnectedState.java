/*
 * Engine status for a live connection, holding a non-null server name and protocol, with value
 * equality on both.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectedState extends EngineStatus {
    public final VpnProtocol protocol;
    public final String serverName;

    public ConnectedState(String serverName, VpnProtocol protocol) {
        // Both values are checked for null here, so hashCode can call their methods without
        // guards.
        Intrinsics.checkNotNullParameter(serverName, "serverName");
        Intrinsics.checkNotNullParameter(protocol, "protocol");
        this.serverName = serverName;
        this.protocol = protocol;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectedState)) {
            return false;
        }
        ConnectedState other = (ConnectedState) obj;
        if (!Intrinsics.areEqual(this.serverName, other.serverName)) {
            return false;
        }
        return this.protocol == other.protocol;
    }

    public int hashCode() {
        // The hash is 31 times the server name hash plus the protocol hash, built from the same
        // two fields equals compares.
        return this.protocol.hashCode() + (this.serverName.hashCode() * 31);
    }

    public String toString() {
        return "Connected(serverName=" + this.serverName + ", protocol=" + this.protocol + ")";
    }
}
