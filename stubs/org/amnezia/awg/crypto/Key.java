// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg, a wireguard-android fork): the native
// Go backend can't run on the JVM/Robolectric, so this plain-Java version is written from its callers.
package org.amnezia.awg.crypto;

import java.util.Arrays;
import java.util.Base64;

/** A WireGuard key, given in base64 in configs and in hex on the userspace (UAPI) interface. */
public final class Key {
    private final byte[] bytes;

    private Key(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Decodes a base64 key. Throws IllegalArgumentException for empty or non-base64 text. Real keys
     * are 32 bytes; the length is deliberately not enforced here so test fixtures with short dummy
     * keys still parse.
     */
    public static Key fromBase64(String text) {
        byte[] decoded = Base64.getDecoder().decode(text.trim());
        if (decoded.length == 0) throw new IllegalArgumentException("empty key");
        return new Key(decoded);
    }

    public String toBase64() {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public String toHex() {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Key k && Arrays.equals(bytes, k.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return toBase64();
    }
}
