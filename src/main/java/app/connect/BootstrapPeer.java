/*
 * Value holder that pairs an index with a private key string and an address. It compares, hashes
 * and prints field by field.
 */
package app.connect;

import java.util.Objects;

public final class BootstrapPeer {
    public final int index;
    public final String privateKey;
    public final String address;

    /**
     * The argument order is key, index, address, which differs from the field order, so positional
     * callers must follow this signature.
     */
    public BootstrapPeer(String privateKey, int index, String address) {
        this.index = index;
        this.privateKey = privateKey;
        this.address = address;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BootstrapPeer)) {
            return false;
        }
        BootstrapPeer bootstrapPeer = (BootstrapPeer) obj;
        return this.index == bootstrapPeer.index && Objects.equals(this.privateKey, bootstrapPeer.privateKey) && Objects.equals(this.address, bootstrapPeer.address);
    }

    /**
     * Both strings must be non-null here because they are dereferenced directly, while equals
     * accepts nulls through Objects.equals.
     */
    public final int hashCode() {
        int result = (Integer.hashCode(this.index) * 31 + this.privateKey.hashCode()) * 31;
        return this.address.hashCode() + result;
    }

    /**
     * The private key appears verbatim in the output.
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder("BootstrapPeer(index=");
        sb.append(this.index);
        sb.append(", privateKey=");
        sb.append(this.privateKey);
        sb.append(", address=");
        return sb.append(this.address).append(")").toString();
    }
}
