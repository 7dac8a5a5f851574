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
		if (o.getClass() != getClass()) {
			return false;
		}

		PhotoAlbumTagDto rhs = (PhotoAlbumTagDto) o;
		return (userTagId == null ? rhs.userTagId == null
				: userTagId.equals(rhs.userTagId))
				&& (tagName == null ? rhs.tagName == null
				: tagName.equals(rhs.tagName));

	}
}
