/*
 * Value type for one manifest segment. Segments are equal when kind, offset and length all match,
 * and the hash combines those three fields in that order with the factor 31.
 */
package app.update;

/**
 * One region of the new APK, given by its kind, offset and length.
 */
public final class UpdateSegment {
	public final int kind;
	/**
	 * offset and length are longs, so they can hold values above Integer.MAX_VALUE.
	 */
	public final long offset;
	public final long length;

	public UpdateSegment(int kind, long offset, long length) {
		this.kind = kind;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UpdateSegment)) {
			return false;
		}
		UpdateSegment other = (UpdateSegment) o;
		if (this.kind != other.kind) {
			return false;
		}
		if (offset != other.offset) {
			return false;
		}
		return length == other.length;
	}

	@Override
	public final int hashCode() {
		int result = Integer.hashCode(kind);
		result = result * 31 + Long.hashCode(offset);
		return result * 31 + Long.hashCode(length);
	}

	@Override
	public final String toString() {
		return "Segment(kind=" + kind + ", offset=" + offset + ", length=" + length + ")";
	}
}
