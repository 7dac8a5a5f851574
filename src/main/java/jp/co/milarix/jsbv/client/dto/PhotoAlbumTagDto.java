/*
 * Mutable tag whose equality covers both fields, with null equal only to null. hashCode mixes the
 * same two fields (seed 17, multiplier 31), so equal tags hash alike in sets and maps.
 */
package jp.co.milarix.jsbv.client.dto;

public class PhotoAlbumTagDto {

	/** ユーザータグID（ユーザータグ以外はnull） */
	public Long userTagId;

	/** タグ名 */
	public String tagName;

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		// Requires an exact class match, so a subclass instance never equals a base one.
		if (o == null || o.getClass() != getClass()) {
			return false;
		}

		PhotoAlbumTagDto rhs = (PhotoAlbumTagDto) o;
		return (userTagId == null ? rhs.userTagId == null
				: userTagId.equals(rhs.userTagId))
				&& (tagName == null ? rhs.tagName == null
				: tagName.equals(rhs.tagName));

	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (userTagId == null ? 0 : userTagId.hashCode());
		result = 31 * result + (tagName == null ? 0 : tagName.hashCode());
		return result;
	}
}
