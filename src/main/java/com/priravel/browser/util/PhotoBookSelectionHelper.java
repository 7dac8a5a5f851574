package com.priravel.browser.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.priravel.browser.photobook.PhotoBookOption.People;
import com.priravel.browser.photobook.PhotoBookOption.Tag;
import com.priravel.browser.photobook.PhotoListModel.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.dto.PhotoAlbumFaceDto;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumFileDto;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumTagDto;

/**
 * Photo-book helpers: photo files and restoring a saved album's choices. dataType is the storage
 * of the album (1 manage, any other js3), as the front photo's storageType.
 */
public class PhotoBookSelectionHelper {

    /**
     * Null when the file is missing or no image.
     */
    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The key is the remote thumbnail URL (the same as Photo.getRemoteUri), the cache file is kept
     * under the app's cache folder per storage and account.
     */
    public static Photo.PhotoFiles getPhotoFiles(Context context, int storageType, long serverId,
                                                 Long exServiceId, Long chargeAccountId,
                                                 String localPath, String deviceId) {
        Uri remote;
        long accountId;
        if (storageType == 1) {
            accountId = exServiceId == null ? 0 : exServiceId;
            remote = Uri.parse("https://photos.example/manage");
        } else {
            accountId = chargeAccountId == null ? 0 : chargeAccountId;
            remote = Uri.parse("https://photos.example/js3");
        }
        String key = remote.buildUpon()
                .appendPath(Long.toString(accountId))
                .appendPath(serverId + "_m.jpeg")
                .build().toString();
        File cacheFile = new File(context.getCacheDir(), "photobook/" + storageType + "/" + accountId
                + "/" + serverId + "_l.jpeg");
        File sourceFile = new File(localPath == null ? "" : localPath);
        return new Photo.PhotoFiles(cacheFile, sourceFile, key);
    }

    public static void selectPeopleFromDto(int dataType, List<PhotoAlbumFaceDto> faces,
                                           ArrayList<People> people) {
        if (people == null) {
            return;
        }
        for (People p : people) {
            p.checked = false;
            if (faces == null) {
                continue;
            }
            for (PhotoAlbumFaceDto face : faces) {
                if (dataType == 1 && p instanceof People.Manage) {
                    if (face.faceGroupManageId != null && face.faceGroupManageId == ((People.Manage) p).faceId) {
                        p.checked = true;
                    }
                } else if (dataType != 1 && p instanceof People.Js3) {
                    if (face.faceGroupJs3Id != null && face.faceGroupJs3Id == ((People.Js3) p).faceId) {
                        p.checked = true;
                    }
                }
            }
        }
    }

    /**
     * Tags are matched by name.
     */
    public static void selectTagsFromDto(List<PhotoAlbumTagDto> tagDtos, ArrayList<Tag> tags) {
        if (tags == null) {
            return;
        }
        for (Tag tag : tags) {
            tag.checked = false;
            if (tagDtos == null) {
                continue;
            }
            for (PhotoAlbumTagDto dto : tagDtos) {
                if (TextUtils.equals(dto.tagName, tag.name)) {
                    tag.checked = true;
                }
            }
        }
    }

    /**
     * Leaves in photos the album's files, in the album's order, each marked selected (isDummy). A
     * file no longer found becomes a dummy photo.
     */
    public static void selectPhotosFromDto(int dataType, List<PhotoAlbumFileDto> files,
                                           ArrayList<Photo> photos) {
        ArrayList<Photo> selected = new ArrayList<Photo>();
        int storageType = dataType == 1 ? 1 : 2;
        if (files != null) {
            for (PhotoAlbumFileDto file : files) {
                Long id = storageType == 1 ? file.fileManageId : file.fileJs3Id;
                if (id == null) {
                    continue;
                }
                Photo found = null;
                for (Photo photo : photos) {
                    if (photo.serverId == id && photo.storageType == storageType) {
                        found = photo;
                        break;
                    }
                }
                if (found != null) {
                    found.isDummy = true;
                }
                selected.add(found != null ? found : new Photo.Dummy(id, storageType));
            }
        }
        photos.clear();
        photos.addAll(selected);
    }

    /**
     * The photo with frontFileId, or the first photo when it is not among them.
     */
    public static Photo findFrontPhoto(long frontFileId, ArrayList<Photo> photos) {
        for (Photo photo : photos) {
            if (photo.serverId == frontFileId) {
                return photo;
            }
        }
        return photos.isEmpty() ? null : photos.get(0);
    }
}
