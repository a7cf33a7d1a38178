/*
 * Immutable value record of a tunnel reading. It holds two long counters, rxBytes and txBytes, a
 * recent-handshake flag and a non-null summary, with equals, hashCode and toString over all four
 * fields.
 */
package app.vpn;

import common.Outlines;

import kotlin.jvm.internal.Intrinsics;

public final class TunnelStatsSnapshot {
    public final long rxBytes;
    public final long txBytes;
    public final boolean hasRecentHandshake;
    public final String summary;

    public TunnelStatsSnapshot(long rxBytes, long txBytes, boolean hasRecentHandshake, String summary) {
        // summary is checked for null here, so hashCode can call summary.hashCode without a guard.
        Intrinsics.checkNotNullParameter(summary, "summary");
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.hasRecentHandshake = hasRecentHandshake;
        this.summary = summary;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TunnelStatsSnapshot)) {
            return false;
        }
        TunnelStatsSnapshot snapshot = (TunnelStatsSnapshot) other;
        // All four fields must match; the longs and the flag are compared by value.
        return this.rxBytes == snapshot.rxBytes && this.txBytes == snapshot.txBytes && this.hasRecentHandshake == snapshot.hasRecentHandshake && Intrinsics.areEqual(this.summary, snapshot.summary);
    }

    @Override
    public final int hashCode() {
        // Starts from 31 times the rxBytes hash, then Outlines.mixLong and Outlines.mixBoolean
        // fold in txBytes and the flag with multiplier 31. The summary hash is added last, with no
        // further multiplication.
        int hash = Outlines.mixBoolean(Outlines.mixLong(Long.hashCode(this.rxBytes) * 31, 31, this.txBytes), 31, this.hasRecentHandshake);
        return this.summary.hashCode() + hash;
    }

    @Override
    public final String toString() {
        // The text labels the counters rx and tx rather than using their field names.
        return "TunnelStatsSnapshot(rx=" + this.rxBytes + ", tx=" + this.txBytes + ", hasRecentHandshake=" + this.hasRecentHandshake + ", summary=" + this.summary + ")";
    }
}
