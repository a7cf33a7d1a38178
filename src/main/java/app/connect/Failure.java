/*
 * Outcome that reports a failed connect attempt as an error category plus a message.
 */
package app.connect;

import java.util.Objects;

public final class Failure extends ConnectOutcome {
    public final ErrorKind reason;
    public final String message;

    public Failure(ErrorKind reason, String message) {
        this.reason = reason;
        this.message = message;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Failure)) {
            return false;
        }
        Failure failure = (Failure) obj;
        return this.reason == failure.reason && Objects.equals(this.message, failure.message);
    }

    /**
     * Computes reason hash times 31 plus message hash, so both must be non-null. equals compares
     * reason by identity, which is correct for enum constants.
     */
    public final int hashCode() {
        return this.message.hashCode() + (this.reason.hashCode() * 31);
    }

    public final String toString() {
        return "Failure(reason=" + this.reason + ", message=" + this.message + ")";
    }
}
