/*
 * Value object pairing a ConnectionStatus with active and transitional flags; equals, hashCode and
 * toString all use these three fields, with status first.
 */
package app.vpn;

import common.Outlines;

public final class SurfaceState {
    public final boolean active;
    public final ConnectionStatus status;
    public final boolean transitional;

    public SurfaceState(ConnectionStatus status, boolean active, boolean transitional) {
        this.status = status;
        this.active = active;
        this.transitional = transitional;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SurfaceState)) {
            return false;
        }
        SurfaceState other = (SurfaceState) obj;
        // Status compares by identity, as enum constants are single instances.
        if (this.status != other.status) {
            return false;
        }
        if (this.active != other.active) {
            return false;
        }
        if (this.transitional != other.transitional) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Starts from status times 31, lets Outlines.mixBoolean fold in active, then adds
        // Boolean.hashCode of transitional, which is 1231 for true and 1237 for false.
        return Boolean.hashCode(this.transitional) + Outlines.mixBoolean(this.status.hashCode() * 31, 31, this.active);
    }

    public final String toString() {
        return "SurfaceState(status=" + this.status + ", active=" + this.active + ", transitional=" + this.transitional + ")";
    }
}
