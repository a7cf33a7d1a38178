/*
 * Engine status while connecting. It holds one message that may be null, and its equality, hash
 * and text depend on that message alone.
 */
package app.vpn;

import common.Outlines;

import kotlin.jvm.internal.Intrinsics;

public final class ConnectingState extends EngineStatus {
    public final String message;

    /**
     * There is no null check here, unlike ConnectedState, so message may be null.
     */
    public ConnectingState(String message) {
        this.message = message;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConnectingState)) {
            return false;
        }
        // Intrinsics.areEqual treats two null messages as equal.
        if (!Intrinsics.areEqual(this.message, ((ConnectingState) obj).message)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // The hash depends only on message, matching equals, which compares nothing else; a null
        // message hashes to 0.
        return this.message == null ? 0 : this.message.hashCode();
    }

    public String toString() {
        // Outlines.appendClosing receives the builder, the message and the closing parenthesis.
        return Outlines.appendClosing(new StringBuilder("Connecting(message="), this.message, ")");
    }
}
