/*
 * Immutable value record of one connection attempt. It holds a flag for whether the engine failed
 * to start, the engine error text, two long values named runnerStartMs and healthCheckMs, and an
 * optional AttemptDetail probe. equals, hashCode and toString all cover the same five fields.
 */
package app.vpn;

import common.Outlines;

import kotlin.jvm.internal.Intrinsics;

public final class AttemptTrace {
    public final boolean engineStartFailed;
    public final String engineError;
    public final long healthCheckMs;
    public final AttemptDetail probe;
    public final long runnerStartMs;

    public AttemptTrace(boolean engineStartFailed, long runnerStartMs, long healthCheckMs, AttemptDetail probe, String engineError) {
        this.engineStartFailed = engineStartFailed;
        this.runnerStartMs = runnerStartMs;
        this.healthCheckMs = healthCheckMs;
        this.probe = probe;
        this.engineError = engineError;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AttemptTrace)) {
            return false;
        }
        AttemptTrace other = (AttemptTrace) obj;
        // Compares all five fields; probe and engineError go through Intrinsics.areEqual, which
        // counts two nulls as equal.
        return this.engineStartFailed == other.engineStartFailed && this.runnerStartMs == other.runnerStartMs && this.healthCheckMs == other.healthCheckMs && Intrinsics.areEqual(this.probe, other.probe) && Intrinsics.areEqual(this.engineError, other.engineError);
    }

    public int hashCode() {
        // The hash starts from 31 times the flag's hash; each Outlines.mixLong call then takes the
        // running hash, 31 and the next long, first runnerStartMs and then healthCheckMs.
        int timingsHash = Outlines.mixLong(Outlines.mixLong(Boolean.hashCode(this.engineStartFailed) * 31, 31, this.runnerStartMs), 31, this.healthCheckMs);
        AttemptDetail probe = this.probe;
        // A null probe adds 0. The sum is multiplied by 31 before the error hash is added, so the
        // two fields weigh differently.
        int hash = (timingsHash + (probe == null ? 0 : probe.hashCode())) * 31;
        String error = this.engineError;
        // A null engineError adds 0, which keeps the hash consistent with equals treating two
        // nulls as equal.
        return hash + (error != null ? error.hashCode() : 0);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("AttemptTrace(engineStartFailed=");
        sb.append(this.engineStartFailed);
        sb.append(", runnerStartMs=");
        sb.append(this.runnerStartMs);
        sb.append(", healthCheckMs=");
        sb.append(this.healthCheckMs);
        sb.append(", probe=");
        sb.append(this.probe);
        sb.append(", engineError=");
        // Outlines.appendClosing receives the builder, the error text and the closing parenthesis.
        return Outlines.appendClosing(sb, this.engineError, ")");
    }
}
