/*
 * Pair of nullable file ids with value-based equals and hashCode, so equal pairs match in
 * collections.
 */
package jp.co.milarix.jsbv.client.dto;

public class PhotoAlbumFileDto {

	/** 連動ID */
	public Long fileJs3Id;

	/** 内部ID */
	public Long fileManageId;

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Exact class match is required, so subclasses are never equal to this type.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}

		PhotoAlbumFileDto rhs = (PhotoAlbumFileDto) o;
		// Both ids must match, and null matches only null.
		return (fileJs3Id == null ? rhs.fileJs3Id == null
				: fileJs3Id.equals(rhs.fileJs3Id))
				&& (fileManageId == null ? rhs.fileManageId == null
				: fileManageId.equals(rhs.fileManageId));

	}

	@Override
	public int hashCode() {
		int result = fileJs3Id == null ? 0 : fileJs3Id.hashCode();
		// Example: ids 4 and null give 31 * 4 + 0 = 124.
		result = 31 * result + (fileManageId == null ? 0 : fileManageId.hashCode());
		return result;
	}
}
