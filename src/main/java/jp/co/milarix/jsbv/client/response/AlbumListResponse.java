/*
 * Immutable holder that bundles an int type, a nullable Long id and a list of album DTOs.
 */
package jp.co.milarix.jsbv.client.response;

import java.util.List;

import jp.co.milarix.jsbv.client.dto.PhotoAlbumDto;

public class AlbumListResponse {

    private final int type;
    private final Long id;
    private final List<PhotoAlbumDto> albums;

    public AlbumListResponse(int type, Long id, List<PhotoAlbumDto> albums) {
        this.type = type;
        this.id = id;
        // The list reference is stored as given, so later changes made by the caller show through
        // getAlbums.
        this.albums = albums;
    }

    public int getType() {
        return type;
    }

    public Long getId() {
        return id;
    }

    public List<PhotoAlbumDto> getAlbums() {
        return albums;
    }
}
