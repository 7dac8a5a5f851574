/*
 * Pair of nullable face-group ids that compares and hashes by value, so equal pairs match in
 * lists, sets and map keys.
 */
package jp.co.milarix.jsbv.client.dto;

public class PhotoAlbumFaceDto {

	/** 連動ID */
	public Long faceGroupJs3Id;

	/** 内部ID */
	public Long faceGroupManageId;

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// getClass rather than instanceof, so a subclass instance never equals a plain instance.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}

		PhotoAlbumFaceDto rhs = (PhotoAlbumFaceDto) o;
		// Null-safe field comparison: two null ids count as equal.
		return (faceGroupJs3Id == null ? rhs.faceGroupJs3Id == null
				: faceGroupJs3Id.equals(rhs.faceGroupJs3Id))
				&& (faceGroupManageId == null ? rhs.faceGroupManageId == null
				: faceGroupManageId.equals(rhs.faceGroupManageId));

	}

	@Override
	public int hashCode() {
		int result = faceGroupJs3Id == null ? 0 : faceGroupJs3Id.hashCode();
		// Example: ids 2 and 3 hash to 31 * 2 + 3 = 65, and a null id counts as 0.
		return 31 * result + (faceGroupManageId == null ? 0 : faceGroupManageId.hashCode());
	}
}
