package app.update;

public final class NeedsPermission implements UpdateState {
	public static final NeedsPermission INSTANCE = new NeedsPermission();

	@Override
	public boolean equals(Object obj) {
		boolean z;
		if (this == obj) {
			z = true;
		} else {
			z = obj instanceof NeedsPermission;
		}
		return z;
	}

	@Override
	public int hashCode() {
		// The hash is fixed because every NeedsPermission equals every other, so all must hash
		// alike.
		return 94829787;
	}

	@Override
	public java.lang.String toString() {
		return "NeedsPermission";
	}
}
