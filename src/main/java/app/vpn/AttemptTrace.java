package app.vpn;

import common.Outlines;

import kotlin.jvm.internal.Intrinsics;

/**
 * Outcome and timings of one connection attempt. probe and engineError may be null.
 */
public final class AttemptTrace {
    public final boolean engineStartFailed;
    public final String engineError;
    public final long healthCheckMs;
    public final AttemptDetail probe;
    public final long runnerStartMs;

    /**
     * Argument order differs from field declaration order. The two long timings sit side by side,
     * so swapping them still compiles.
     */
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
        AttemptTrace attemptTrace = (AttemptTrace) obj;
        return this.engineStartFailed == attemptTrace.engineStartFailed && this.runnerStartMs == attemptTrace.runnerStartMs && this.healthCheckMs == attemptTrace.healthCheckMs && Intrinsics.areEqual(this.probe, attemptTrace.probe) && Intrinsics.areEqual(this.engineError, attemptTrace.engineError);
    }

    public int hashCode() {
        int f = Outlines.mixLong(Outlines.mixLong(Boolean.hashCode(this.engineStartFailed) * 31, 31, this.runnerStartMs), 31, this.healthCheckMs);
        AttemptDetail attemptDetail = this.probe;
        // A null probe or error adds 0. This matches equals, where two nulls compare equal.
        int hashCode = (f + (attemptDetail == null ? 0 : attemptDetail.hashCode())) * 31;
        String error = this.engineError;
        return hashCode + (error != null ? error.hashCode() : 0);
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
        return Outlines.appendClosing(sb, this.engineError, ")");
    }
}
