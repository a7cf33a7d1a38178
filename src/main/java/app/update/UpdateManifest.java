/*
 * Value type for one parsed delta manifest. TryDeltaUpdate reads toVersionCode to reject stale
 * targets, blob to build the blob URL, and blobSize and toSize for its log line. It also passes
 * the whole manifest to the patcher.
 */
package app.update;

import java.util.ArrayList;

/**
 * Block-delta manifest: the target APK (hash, size, version code), the patch
 * blob (name, size, hash) and the segments that rebuild the target APK.
 */
public final class UpdateManifest {
	public final String toSha256;
	public final long toSize;
	public final int toVersionCode;
	public final String blob;
	public final long blobSize;
	public final String blobSha256;
	/**
	 * This is a raw ArrayList, and equals and hashCode delegate to it. Element order therefore
	 * matters, and each element is compared with its own equals, such as UpdateSegment's.
	 */
	public final ArrayList segments;

	public UpdateManifest(String toSha256, long toSize, int toVersionCode, String blob, long blobSize,
			String blobSha256, ArrayList segments) {
		this.toSha256 = toSha256;
		this.toSize = toSize;
		this.toVersionCode = toVersionCode;
		this.blob = blob;
		this.blobSize = blobSize;
		this.blobSha256 = blobSha256;
		this.segments = segments;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UpdateManifest)) {
			return false;
		}
		UpdateManifest other = (UpdateManifest) o;
		// Reference fields are compared by calling equals on this object's field, so these fields
		// must be non-null.
		if (!toSha256.equals(other.toSha256)) {
			return false;
		}
		if (toSize != other.toSize) {
			return false;
		}
		if (toVersionCode != other.toVersionCode) {
			return false;
		}
		if (!blob.equals(other.blob)) {
			return false;
		}
		if (blobSize != other.blobSize) {
			return false;
		}
		if (!blobSha256.equals(other.blobSha256)) {
			return false;
		}
		if (!segments.equals(other.segments)) {
			return false;
		}
		return true;
	}

	@Override
	public final int hashCode() {
		// Each step multiplies the running hash by 31 and adds the next field's hash, in the same
		// order as equals. Long.hashCode XORs the upper and lower 32 bits of a long.
		int result = toSha256.hashCode();
		result = result * 31 + Long.hashCode(toSize);
		result = result * 31 + Integer.hashCode(toVersionCode);
		result = result * 31 + blob.hashCode();
		result = result * 31 + Long.hashCode(blobSize);
		result = result * 31 + blobSha256.hashCode();
		return result * 31 + segments.hashCode();
	}

	@Override
	public final String toString() {
		// The printed name is Manifest, not the class name.
		return "Manifest(toSha256=" + toSha256 + ", toSize=" + toSize + ", toVersionCode=" + toVersionCode
				+ ", blob=" + blob + ", blobSize=" + blobSize + ", blobSha256=" + blobSha256 + ", segments="
				+ segments + ")";
	}
}
