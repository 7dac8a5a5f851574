/*
 * Keeps a local SQLite copy of photo albums in step with a remote repository. Each write method
 * wraps an album row and its file, face and tag child rows in one transaction, so a failure part
 * way rolls back the whole album. Change checks compare stored rows with incoming lists. The
 * nested AsyncTask classes run repository calls off the main thread, reading the stored
 * vSyncVersion where a server call needs it. Deletes mark the album row with a delete flag of 1
 * but remove the child rows.
 */
package jp.co.milarix.jsbv.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Pair;

import java.util.List;

import jp.co.milarix.jsbv.client.dto.PhotoAlbumDto;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumFaceDto;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumFileDto;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumTagDto;
import jp.co.milarix.jsbv.dao.PhotoAlbumDao;
import jp.co.milarix.jsbv.dao.PhotoAlbumFaceDao;
import jp.co.milarix.jsbv.dao.PhotoAlbumFileDao;
import jp.co.milarix.jsbv.dao.PhotoAlbumTagDao;
import jp.co.milarix.jsbv.photo.PhotoAlbumRepository;

public class PhotoAlbumWriter {

    /**
     * Inserts a new album and its children. fileIdList is iterated without a null check, so it
     * must be non-null, while faceIdList and tagList may be null and then add no rows.
     */
    public static void saveAlbum(SQLiteDatabase db, long albumId, PhotoAlbumDto album, long vSyncVersion) {
        db.beginTransaction();
        try {
            PhotoAlbumDao.insert(db, albumId, album.dataType, album.albumType,
                    album.babyFlag, album.titleName, album.frontFileId, album.startDatetime,
                    album.endDatetime, album.printFlag, album.deleteFlag, vSyncVersion);
            for (PhotoAlbumFileDto file : album.fileIdList) {
                PhotoAlbumFileDao.insert(db, albumId, file.fileJs3Id, file.fileManageId);
            }
            if (album.faceIdList != null) {
                for (PhotoAlbumFaceDto face : album.faceIdList) {
                    PhotoAlbumFaceDao.insert(db, albumId, face.faceGroupJs3Id, face.faceGroupManageId);
                }
            }
            if (album.tagList != null) {
                for (PhotoAlbumTagDto tag : album.tagList) {
                    PhotoAlbumTagDao.insert(db, albumId, tag.userTagId, tag.tagName);
                }
            }
            // Reached only when every insert succeeded; without it, endTransaction rolls all of
            // them back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void updateAlbum(SQLiteDatabase db, long albumId, PhotoAlbumDto album, long vSyncVersion) {
        db.beginTransaction();
        try {
            // The type fields set at insert (dataType, albumType) are not passed here, so an
            // update keeps the stored ones.
            PhotoAlbumDao.updateByServerId(db, albumId, album.babyFlag, album.titleName,
                    album.frontFileId, album.startDatetime, album.endDatetime,
                    album.printFlag, album.deleteFlag, vSyncVersion);
            // Each child table is replaced by delete then insert, so rows missing from the new
            // lists disappear; a null face or tag list leaves that table empty for the album.
            PhotoAlbumFileDao.deleteByAlbumId(db, albumId);
            for (PhotoAlbumFileDto file : album.fileIdList) {
                PhotoAlbumFileDao.insert(db, albumId, file.fileJs3Id, file.fileManageId);
            }
            PhotoAlbumFaceDao.deleteByAlbumId(db, albumId);
            if (album.faceIdList != null) {
                for (PhotoAlbumFaceDto face : album.faceIdList) {
                    PhotoAlbumFaceDao.insert(db, albumId, face.faceGroupJs3Id, face.faceGroupManageId);
                }
            }
            PhotoAlbumTagDao.deleteByAlbumId(db, albumId);
            if (album.tagList != null) {
                for (PhotoAlbumTagDto tag : album.tagList) {
                    PhotoAlbumTagDao.insert(db, albumId, tag.userTagId, tag.tagName);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void deleteAlbum(SQLiteDatabase db, long albumId) {
        db.beginTransaction();
        try {
            // The album row stays, with its delete flag set to 1, while its child rows are removed
            // outright.
            PhotoAlbumDao.updateDeleteFlagByServerId(db, 1, albumId);
            PhotoAlbumFileDao.deleteByAlbumId(db, albumId);
            PhotoAlbumFaceDao.deleteByAlbumId(db, albumId);
            PhotoAlbumTagDao.deleteByAlbumId(db, albumId);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static void deleteAll(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // Same soft-delete as deleteAlbum, but for every album in one transaction.
            PhotoAlbumDao.updateAllDeleteFlag(db, 1);
            PhotoAlbumFileDao.deleteAll(db);
            PhotoAlbumFaceDao.deleteAll(db);
            PhotoAlbumTagDao.deleteAll(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Order is ignored: equal sizes plus containsAll counts as unchanged, which relies on the
     * DTO's equals. Duplicate counts are not compared, e.g. stored [A, A, B] and new [A, B, B]
     * report no change.
     */
    public static boolean hasFileListChanged(SQLiteDatabase db, long albumId, List<PhotoAlbumFileDto> newFileList) {
        List<PhotoAlbumFileDto> currentFileList = PhotoAlbumFileDao.findByAlbumId(db, albumId);
        if (currentFileList.size() != newFileList.size()) return true;
        return !currentFileList.containsAll(newFileList);
    }

    /**
     * Same rule as hasFileListChanged, applied to face groups.
     */
    public static boolean hasFaceListChanged(SQLiteDatabase db, long albumId, List<PhotoAlbumFaceDto> newFaceList) {
        List<PhotoAlbumFaceDto> currentFaceList = PhotoAlbumFaceDao.findByAlbumId(db, albumId);
        if (currentFaceList.size() != newFaceList.size()) return true;
        return !currentFaceList.containsAll(newFaceList);
    }

    public static boolean hasTagListChanged(SQLiteDatabase db, long albumId, List<PhotoAlbumTagDto> newTagList) {
        List<PhotoAlbumTagDto> currentTagList = PhotoAlbumTagDao.findByAlbumId(db, albumId);
        if (currentTagList.size() != newTagList.size()) return true;
        return !currentTagList.containsAll(newTagList);
    }

    public static boolean hasBasicInfoChanged(SQLiteDatabase db, long albumId, int newBabyFlag,
            String newTitleName, long newFrontFileId, long newStartDateTime, long newEndDateTime) {
        // The album must already be stored, since the lookup result is dereferenced directly, and
        // newTitleName must be non-null. Print and delete flags are not part of this comparison.
        PhotoAlbumDto currentAlbum = PhotoAlbumDao.findByServerId(db, albumId);
        return newBabyFlag != currentAlbum.babyFlag || !newTitleName.equals(currentAlbum.titleName) ||
            newFrontFileId != currentAlbum.frontFileId ||
            newStartDateTime != currentAlbum.startDatetime ||
            newEndDateTime != currentAlbum.endDatetime;
    }

    /**
     * Pulls every album from the repository and writes each into the local database.
     */
    public static class AlbumSaveAllTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final SQLiteDatabase database;

        @Override
        protected Void doInBackground(Void... params) {
            return syncAllAlbums(params);
        }

        public AlbumSaveAllTask(Context context, SQLiteDatabase database) {
            this.context = context;
            this.database = database;
        }
        
        protected Void syncAllAlbums(Void... params) {
            PhotoAlbumRepository repository = new PhotoAlbumRepository(context);
            List<PhotoAlbumDto> albumList = repository.loadPhotoAlbums();
            // A null list writes nothing. Each album is an upsert in its own transaction, so if
            // one throws, albums written before it stay saved.
            if (albumList != null) {
                for (PhotoAlbumDto album : albumList) {
                    // album.id serves as the local server id key, and vSyncVersion comes from the
                    // fetched album itself.
                    if (PhotoAlbumDao.existsByServerId(database, album.id)) {
                        PhotoAlbumWriter.updateAlbum(database, album.id, album, album.vSyncVersion);
                    } else {
                        PhotoAlbumWriter.saveAlbum(database, album.id, album, album.vSyncVersion);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Abstract with a protected constructor, so it is used through a subclass; the background step
     * returns the pair the repository gives for this album.
     */
    public abstract static class AlbumBoundsTask extends AsyncTask<Void, Void, Pair<Long, Long>> {
        private final Context context;
        protected final PhotoAlbumDto album;

        @Override
        protected Pair<Long, Long> doInBackground(Void... params) {
            return fetchAlbum(params);
        }

        protected AlbumBoundsTask(Context context, PhotoAlbumDto album) {
            this.context = context;
            this.album = album;
        }

        protected Pair<Long, Long> fetchAlbum(Void... params) {
            PhotoAlbumRepository repository = new PhotoAlbumRepository(context);
            return repository.getAlbumIdRange(album);
        }
    }

    /**
     * Sends an album to the repository along with the vSyncVersion currently stored for albumId.
     */
    public static class AlbumPushTask extends AsyncTask<Void, Void, Pair<Integer, Long>> {
        protected final Context context;
        protected final long albumId;
        protected final PhotoAlbumDto album;
        protected final List<PhotoAlbumFileDto> fileList;
        protected final List<PhotoAlbumFaceDto> faceList;
        protected final List<PhotoAlbumTagDto> tagList;
        private final SQLiteDatabase database;

        @Override
        protected Pair<Integer, Long> doInBackground(Void... params) {
            return uploadAlbum(params);
        }

        protected AlbumPushTask(Context context, long albumId, PhotoAlbumDto album,
                List<PhotoAlbumFileDto> fileList, List<PhotoAlbumFaceDto> faceList,
                List<PhotoAlbumTagDto> tagList, SQLiteDatabase database) {
            this.context = context;
            this.albumId = albumId;
            this.album = album;
            this.fileList = fileList;
            this.faceList = faceList;
            this.tagList = tagList;
            this.database = database;
        }

        protected Pair<Integer, Long> uploadAlbum(Void... params) {
            // The album row must already exist locally, because the lookup result is dereferenced
            // without a check.
            long vSyncVersion = PhotoAlbumDao.findByServerId(database, albumId).vSyncVersion;
            PhotoAlbumRepository repository = new PhotoAlbumRepository(context);
            return repository.addPhotoAlbum(albumId, album, vSyncVersion);
        }
    }

    /**
     * Asks the repository for an album's sync status, given its stored vSyncVersion; the returned
     * Integer is the task result.
     */
    public static class AlbumSyncTask extends AsyncTask<Void, Void, Integer> {
        private final Context context;
        protected final long albumId;
        private final SQLiteDatabase database;

        @Override
        protected Integer doInBackground(Void... params) {
            return syncAlbum(params);
        }

        protected AlbumSyncTask(Context context, long albumId, SQLiteDatabase database) {
            this.context = context;
            this.albumId = albumId;
            this.database = database;
        }

        protected Integer syncAlbum(Void... params) {
            // Same precondition as AlbumPushTask: the local album row must exist.
            long vSyncVersion = PhotoAlbumDao.findByServerId(database, albumId).vSyncVersion;
            PhotoAlbumRepository repository = new PhotoAlbumRepository(context);
            return repository.getAlbumSyncStatus(albumId, vSyncVersion);
        }
    }
}
