/*
 * Mutable album record with public fields, filled by PhotoAlbumDao from photo_album rows. The
 * file, face and tag lists use the same DTO types that the photo_album_file, photo_album_face and
 * photo_album_tag DAOs return.
 */
package jp.co.milarix.jsbv.client.dto;

import java.util.List;

public class PhotoAlbumDto {

    /**
     * PhotoAlbumDao fills this from the server_id column, not from a local row id.
     */
    public long id;
    /** 連動ID */
    public List<PhotoAlbumFileDto> fileIdList;

    /** 連動ID */
    public List<PhotoAlbumFaceDto> faceIdList;

    /** データ種別 */
    public int dataType;
    /** タイトル種別 */
    public int albumType;
    public int babyFlag;
    /** タイトル名 */
    public String titleName;
    /** 先頭写真の連動ID */
    public long frontFileId;
    /** 開始日時 */
    public long startDatetime;
    /** 終了日時 */
    public long endDatetime;
    /** タグリスト */
    public List<PhotoAlbumTagDto> tagList;

    public int printFlag;

    /** 削除フラグ */
    public int deleteFlag;

    public long vSyncVersion;

}
