/*
 * Update state that carries download progress as a percent. Two instances are equal when their
 * percents match, and the percent itself is the hash code.
 */
package app.update;

public final class Downloading implements UpdateState {
	public final int percent;

	public Downloading(final int percent) {
		this.percent = percent;
	}

	public boolean equals(final Object object) {
		if (this == object) return true;
		if (!(object instanceof Downloading)) return false;
		final Downloading downloading = (Downloading)object;
		return this.percent == downloading.percent;
	}

	public int hashCode() {
		return this.percent;
	}

	public java.lang.String toString() {
		java.lang.StringBuilder sb = new java.lang.StringBuilder("Downloading(percent=");
		sb.append(this.percent);
		sb.append(")");
		return sb.toString();
	}
}
