/*
 * Holds the settings for one Aminyx connection: server and resolver strings plus three byte arrays
 * for serverPublicKey, psk and credential. equals and hashCode compare the arrays by content
 * rather than identity, so two configs built from equal bytes match and land in the same hash
 * bucket.
 */
package app.vpn;

import common.Outlines;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class AminyxConfig {
    public final String resolver;
    public final byte[] serverPublicKey;
    public final String server;
    public final byte[] psk;
    public final byte[] credential;

    /**
     * Only server and resolver are rejected when null; the arrays are stored as passed, not
     * copied, so later changes to them also change what equals and hashCode see.
     */
    public AminyxConfig(String server, byte[] serverPublicKey, byte[] psk, byte[] credential, String resolver) {
        Intrinsics.checkNotNullParameter(server, "server");
        Intrinsics.checkNotNullParameter(resolver, "resolver");
        this.server = server;
        this.serverPublicKey = serverPublicKey;
        this.psk = psk;
        this.credential = credential;
        this.resolver = resolver;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AminyxConfig)) {
            return false;
        }
        AminyxConfig other = (AminyxConfig) obj;
        // Arrays.equals treats two null arrays as equal and otherwise compares element by element.
        if (!Intrinsics.areEqual(this.server, other.server) || !Arrays.equals(this.serverPublicKey, other.serverPublicKey) || !Arrays.equals(this.psk, other.psk) || !Arrays.equals(this.credential, other.credential) || !Intrinsics.areEqual(this.resolver, other.resolver)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Arrays.hashCode gives 0 for a null array, so with all three arrays null the value is
        // server.hashCode() * 31^4 + resolver.hashCode().
        return this.resolver.hashCode() + ((Arrays.hashCode(this.credential) + ((Arrays.hashCode(this.psk) + ((Arrays.hashCode(this.serverPublicKey) + (this.server.hashCode() * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        // Arrays.toString renders each array as text like [1, 2], or null.
        String serverPublicKeyText = Arrays.toString(this.serverPublicKey);
        String pskText = Arrays.toString(this.psk);
        String credentialText = Arrays.toString(this.credential);
        StringBuilder sb = new StringBuilder("AminyxConfig(server=");
        Outlines.append4(sb, this.server, ", serverPublicKey=", serverPublicKeyText, ", psk=");
        Outlines.append4(sb, pskText, ", credential=", credentialText, ", resolver=");
        return Outlines.appendClosing(sb, this.resolver, ")");
    }
}
