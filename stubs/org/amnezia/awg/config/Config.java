// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg, a wireguard-android fork): the native
// Go backend can't run on the JVM/Robolectric, so this plain-Java version is written from its callers.
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.amnezia.awg.crypto.Key;

/**
 * A parsed wg-quick style config: one [Interface] (with the AmneziaWG obfuscation keys) and any
 * number of [Peer] sections. Section names and keys are case-insensitive; '#' starts a comment.
 */
public final class Config {
    /** AmneziaWG interface keys, in the order they are written to the userspace form. */
    private static final List<String> AWG_KEYS = List.of("jc", "jmin", "jmax", "s1", "s2", "s3", "s4",
            "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5", "j1", "j2", "j3", "itime");
    /** AmneziaWG keys whose value must be a non-negative integer. */
    private static final List<String> AWG_INT_KEYS = List.of("jc", "jmin", "jmax", "s1", "s2", "s3", "s4", "itime");

    private Key privateKey;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();
    private Integer mtu;
    private Integer listenPort;
    private final Map<String, String> awg = new LinkedHashMap<>();
    private final List<Peer> peers = new ArrayList<>();

    private Config() {}

    /** One [Peer] section. */
    public static final class Peer {
        private Key publicKey;
        private Key presharedKey;
        private final List<String> allowedIps = new ArrayList<>();
        private String endpoint;
        private Integer persistentKeepalive;

        private Peer() {}

        /**
         * Only the public key can be read from a Peer in this stub; the library's Peer also has
         * getters for its allowed IPs, endpoint, preshared key and persistent keepalive.
         */
        public Key getPublicKey() {
            return publicKey;
        }
    }

    /**
     * Apart from toAwgUserspaceString, this is the only way to read a parsed config in this stub;
     * the library's Config also returns the [Interface] section through getInterface().
     */
    public List<Peer> getPeers() {
        return Collections.unmodifiableList(peers);
    }

    /** Parses UTF-8 config text. Throws BadConfigException naming the problem for malformed text. */
    public static Config parse(InputStream stream) throws IOException, BadConfigException {
        Config config = new Config();
        boolean sawInterface = false;
        Peer peer = null;
        String section = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        int lineNo = 0;
        for (String raw; (raw = reader.readLine()) != null; ) {
            lineNo++;
            String line = raw;
            if (lineNo == 1 && line.startsWith("\uFEFF")) line = line.substring(1);
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            line = line.trim();
            if (line.isEmpty()) continue;
            if (line.startsWith("[")) {
                if (!line.endsWith("]")) throw new BadConfigException("Line " + lineNo + ": malformed section header '" + line + "'");
                String name = line.substring(1, line.length() - 1).trim().toLowerCase(Locale.ROOT);
                if (name.equals("interface")) {
                    if (sawInterface) throw new BadConfigException("Line " + lineNo + ": duplicate [Interface] section");
                    sawInterface = true;
                    peer = null;
                } else if (name.equals("peer")) {
                    peer = new Peer();
                    config.peers.add(peer);
                } else {
                    throw new BadConfigException("Line " + lineNo + ": unknown section " + line);
                }
                section = name;
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) throw new BadConfigException("Line " + lineNo + ": expected 'Key = Value' but got '" + line + "'");
            String name = line.substring(0, eq).trim();
            String key = name.toLowerCase(Locale.ROOT);
            String value = line.substring(eq + 1).trim();
            if (section == null) throw new BadConfigException("Line " + lineNo + ": '" + name + "' is outside of any section");
            String where = "Line " + lineNo + " [" + (peer == null ? "Interface" : "Peer") + "] " + name;
            if (peer == null) config.parseInterfaceLine(key, value, where);
            else parsePeerLine(peer, key, value, where);
        }
        if (!sawInterface) throw new BadConfigException("Missing [Interface] section");
        if (config.privateKey == null) throw new BadConfigException("[Interface] is missing PrivateKey");
        for (int i = 0; i < config.peers.size(); i++) {
            if (config.peers.get(i).publicKey == null) throw new BadConfigException("[Peer] #" + (i + 1) + " is missing PublicKey");
        }
        return config;
    }

    private void parseInterfaceLine(String key, String value, String where) throws BadConfigException {
        switch (key) {
            case "privatekey" -> privateKey = parseKey(value, where);
            case "address" -> addresses.addAll(parseCidrList(value, where));
            case "dns" -> dnsServers.addAll(splitList(value));
            case "mtu" -> mtu = parseInt(value, where, 0, 65535);
            case "listenport" -> listenPort = parseInt(value, where, 0, 65535);
            case "includedapplications", "excludedapplications" -> { } // Android app filters: accepted, not used here.
            default -> {
                if (!AWG_KEYS.contains(key)) throw new BadConfigException(where + ": unknown key");
                if (value.isEmpty()) throw new BadConfigException(where + ": empty value");
                if (AWG_INT_KEYS.contains(key)) value = String.valueOf(parseInt(value, where, 0, Integer.MAX_VALUE));
                else if (key.startsWith("h")) value = checkHeader(value, where);
                awg.put(key, value);
            }
        }
    }

    private static void parsePeerLine(Peer peer, String key, String value, String where) throws BadConfigException {
        switch (key) {
            case "publickey" -> peer.publicKey = parseKey(value, where);
            case "presharedkey" -> peer.presharedKey = parseKey(value, where);
            case "allowedips" -> peer.allowedIps.addAll(parseCidrList(value, where));
            case "endpoint" -> peer.endpoint = checkEndpoint(value, where);
            case "persistentkeepalive" -> peer.persistentKeepalive =
                    value.equalsIgnoreCase("off") ? null : parseInt(value, where, 0, 65535);
            default -> throw new BadConfigException(where + ": unknown key");
        }
    }

    private static Key parseKey(String value, String where) throws BadConfigException {
        try {
            return Key.fromBase64(value);
        } catch (IllegalArgumentException e) {
            throw new BadConfigException(where + ": bad base64 key '" + value + "'", e);
        }
    }

    private static int parseInt(String value, String where, long min, long max) throws BadConfigException {
        try {
            long n = Long.parseLong(value);
            if (n < min || n > max) throw new NumberFormatException();
            return (int) n;
        } catch (NumberFormatException e) {
            throw new BadConfigException(where + ": bad number '" + value + "'");
        }
    }

    /** H1..H4: an unsigned 32-bit value or a "low-high" range of them. */
    private static String checkHeader(String value, String where) throws BadConfigException {
        String[] parts = value.split("-", -1);
        if (parts.length > 2) throw new BadConfigException(where + ": bad number '" + value + "'");
        for (String p : parts) {
            try {
                long n = Long.parseLong(p.trim());
                if (n < 0 || n > 0xFFFFFFFFL) throw new NumberFormatException();
            } catch (NumberFormatException e) {
                throw new BadConfigException(where + ": bad number '" + value + "'");
            }
        }
        return value.replace(" ", "");
    }

    /** host:port, with IPv6 hosts in brackets. */
    private static String checkEndpoint(String value, String where) throws BadConfigException {
        int colon = value.lastIndexOf(':');
        String host = colon > 0 ? value.substring(0, colon) : "";
        if (host.isEmpty() || (host.contains(":") && !(host.startsWith("[") && host.endsWith("]"))))
            throw new BadConfigException(where + ": bad endpoint '" + value + "'");
        parseInt(value.substring(colon + 1), where, 1, 65535);
        return value;
    }

    /** A comma list of address[/prefix]; the prefix must be a number up to 128. */
    private static List<String> parseCidrList(String value, String where) throws BadConfigException {
        List<String> out = splitList(value);
        for (String cidr : out) {
            int slash = cidr.indexOf('/');
            String addr = slash < 0 ? cidr : cidr.substring(0, slash);
            // Only the characters are checked here, so an entry such as "ab.c/8" passes: it
            // matches the pattern and its prefix 8 is within 32. The library parses each entry as
            // a numeric IPv4 or IPv6 address and rejects one that is not.
            if (addr.isEmpty() || !addr.matches("[0-9A-Fa-f.:]+")) throw new BadConfigException(where + ": bad address '" + cidr + "'");
            if (slash >= 0) parseInt(cidr.substring(slash + 1), where, 0, addr.contains(":") ? 128 : 32);
        }
        return out;
    }

    private static List<String> splitList(String value) {
        List<String> out = new ArrayList<>();
        for (String s : value.split(",")) if (!s.isBlank()) out.add(s.trim());
        return out;
    }

    /**
     * The userspace (UAPI) form handed to the tunnel: lower-case key=value lines, keys in hex.
     * Endpoints are written as given (the real library resolves host names first).
     */
    public String toAwgUserspaceString() {
        StringBuilder sb = new StringBuilder();
        sb.append("private_key=").append(privateKey.toHex()).append('\n');
        if (listenPort != null) sb.append("listen_port=").append(listenPort).append('\n');
        for (String k : AWG_KEYS) {
            String v = awg.get(k);
            if (v != null) sb.append(k).append('=').append(v).append('\n');
        }
        sb.append("replace_peers=true\n");
        for (Peer p : peers) {
            sb.append("public_key=").append(p.publicKey.toHex()).append('\n');
            if (p.presharedKey != null) sb.append("preshared_key=").append(p.presharedKey.toHex()).append('\n');
            if (p.endpoint != null) sb.append("endpoint=").append(p.endpoint).append('\n');
            if (p.persistentKeepalive != null) sb.append("persistent_keepalive_interval=").append(p.persistentKeepalive).append('\n');
            sb.append("replace_allowed_ips=true\n");
            for (String ip : p.allowedIps) sb.append("allowed_ip=").append(ip).append('\n');
        }
        return sb.toString();
    }
}
