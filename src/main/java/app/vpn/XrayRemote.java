/*
 * Address and port of a remote endpoint; two instances are equal only when both the address
 * strings and the ports match.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class XrayRemote {
    public final String address;
    public final int port;

    public XrayRemote(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof XrayRemote)) {
            return false;
        }
        XrayRemote other = (XrayRemote) obj;
        if (!Intrinsics.areEqual(this.address, other.address) || this.port != other.port) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Integer.hashCode(port) is the port itself, so port 443 gives address.hashCode() * 31 +
        // 443, with int overflow wrapping.
        return Integer.hashCode(this.port) + (this.address.hashCode() * 31);
    }

    public final String toString() {
        return "XrayRemote(address=" + this.address + ", port=" + this.port + ")";
    }
}
