package app.update;

import java.util.Objects;

public final class Failed implements UpdateState {
	public final String reason;

	public Failed(String reason) {
		this.reason = reason;
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof Failed)) return false;
		if (Objects.equals(this.reason, ((Failed) obj).reason)) return true;
		return false;
	}

	public int hashCode() {
		// hashCode requires a non-null reason, while equals compares reasons with Objects.equals.
		return this.reason.hashCode();
	}

	public String toString() {
		return "Failed(reason=" + this.reason + ")";
	}
}
