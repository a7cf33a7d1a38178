/*
 * Update state that holds a failure reason. Equality compares reasons with Objects.equals, and
 * toString prints, for example, Failed(reason=x).
 */
package app.update;

import java.util.Objects;

public final class Failed implements UpdateState {
	public final String reason;

	public Failed(String reason) {
		this.reason = reason;
	}

	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof Failed)) return false;
		if (Objects.equals(this.reason, ((Failed) other).reason)) return true;
		return false;
	}

	public int hashCode() {
		return this.reason.hashCode();
	}

	public String toString() {
		return "Failed(reason=" + this.reason + ")";
	}
}
