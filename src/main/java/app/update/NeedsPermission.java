/*
 * Update state that holds no data and has one shared INSTANCE. Any NeedsPermission equals any
 * other, and all share a fixed hash code.
 */
package app.update;

public final class NeedsPermission implements UpdateState {
	public static final NeedsPermission INSTANCE = new NeedsPermission();

	@Override
	public boolean equals(Object other) {
		boolean equal;
		if (this == other) {
			equal = true;
		} else {
			equal = other instanceof NeedsPermission;
		}
		return equal;
	}

	@Override
	public int hashCode() {
		return 94829787;
	}

	@Override
	public java.lang.String toString() {
		return "NeedsPermission";
	}
}
