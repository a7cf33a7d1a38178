/*
 * Outcome describing a connection that can proceed. It records where the configuration came from,
 * the protocol, the chosen server, connect hints and the configuration text.
 */
package app.connect;

import app.hints.ConnectHints;

import java.util.Objects;

public final class Ready extends ConnectOutcome {
    public final ConfigSource source;
    public final String protocol;
    public final String serverId;
    public final String serverName;
    public final ConnectHints hints;
    public final String configText;

    // Bits of the mask select which parameters take their default values.
    public Ready(ConfigSource source, String protocol, String serverId, ConnectHints hints, String configText, int mask) {
        // Bit 4 sets serverId to null, bit 16 replaces hints with a fresh ConnectHints, and bit 32
        // sets configText to null. Other bits are ignored, and serverName is always null. For
        // example, mask 48 keeps serverId but defaults hints and clears configText.
        this(source, protocol, (mask & 4) != 0 ? null : serverId, null, (mask & 16) != 0 ? new ConnectHints() : hints, (mask & 32) != 0 ? null : configText);
    }

    public Ready(ConfigSource source, String protocol, String serverId, String serverName, ConnectHints hints, String configText) {
        this.source = source;
        this.protocol = protocol;
        this.serverId = serverId;
        this.serverName = serverName;
        this.hints = hints;
        this.configText = configText;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Ready)) {
            return false;
        }
        Ready ready = (Ready) obj;
        return this.source == ready.source && Objects.equals(this.protocol, ready.protocol) && Objects.equals(this.serverId, ready.serverId) && Objects.equals(this.serverName, ready.serverName) && Objects.equals(this.hints, ready.hints) && Objects.equals(this.configText, ready.configText);
    }

    /**
     * source and hints must be non-null because they are dereferenced, while each nullable string
     * adds 0 when null. The fields fold in declaration order with multiplier 31, covering the same
     * fields equals compares.
     */
    public final int hashCode() {
        int sourceHash = this.source.hashCode() * 31;
        String protocolValue = this.protocol;
        int protocolHash = (sourceHash + (protocolValue == null ? 0 : protocolValue.hashCode())) * 31;
        String serverIdValue = this.serverId;
        int serverIdHash = (protocolHash + (serverIdValue == null ? 0 : serverIdValue.hashCode())) * 31;
        String serverNameValue = this.serverName;
        int hintsHash = (this.hints.hashCode() + ((serverIdHash + (serverNameValue == null ? 0 : serverNameValue.hashCode())) * 31)) * 31;
        String configTextValue = this.configText;
        return hintsHash + (configTextValue != null ? configTextValue.hashCode() : 0);
    }

    /**
     * configText is printed in full.
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder("Ready(source=");
        sb.append(this.source);
        sb.append(", protocol=");
        sb.append(this.protocol);
        sb.append(", serverId=");
        sb.append(this.serverId);
        sb.append(", serverName=");
        sb.append(this.serverName);
        sb.append(", hints=");
        sb.append(this.hints);
        sb.append(", configText=");
        return sb.append(this.configText).append(")").toString();
    }
}
