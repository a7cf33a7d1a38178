/*
 * Value holder for one server candidate: identifier, display name, country and protocol. It
 * compares and hashes by those four fields, and its string form also reports a fixed priority.
 */
package app.connect;

import java.util.Objects;

public final class CandidateConfig {
    public final String serverId;
    public final String serverName;
    public final String country;
    public final String protocol;

    public CandidateConfig(String serverId, String serverName, String country, String protocol) {
        this.serverId = serverId;
        this.serverName = serverName;
        this.country = country;
        this.protocol = protocol;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CandidateConfig)) {
            return false;
        }
        CandidateConfig candidateConfig = (CandidateConfig) obj;
        return Objects.equals(this.serverId, candidateConfig.serverId) && Objects.equals(this.serverName, candidateConfig.serverName) && Objects.equals(this.country, candidateConfig.country) && Objects.equals(this.protocol, candidateConfig.protocol);
    }

    /**
     * All four strings must be non-null because each one is dereferenced. Integer.hashCode(0) is
     * 0, so the result is the four-field polynomial multiplied once more by 31. equals ignores
     * priority, which is consistent because priority never varies.
     */
    public final int hashCode() {
        int result = this.serverId.hashCode() * 31;
        result = (result + this.serverName.hashCode()) * 31;
        result = (result + this.country.hashCode()) * 31;
        result = (result + this.protocol.hashCode()) * 31;
        // The priority is always 0.
        return Integer.hashCode(0) + result;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("CandidateConfig(serverId=");
        sb.append(this.serverId);
        sb.append(", serverName=");
        sb.append(this.serverName);
        sb.append(", country=");
        sb.append(this.country);
        sb.append(", protocol=");
        // The priority text is constant and matches the zero that hashCode folds in.
        return sb.append(this.protocol).append(", priority=0)").toString();
    }
}
