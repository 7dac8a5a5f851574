/*
 * Loads the photos for a photo book from the local SQLite database and wraps each row in a Photo
 * subclass that knows its storage, files and remote URI. queryPhotos keeps only the checked people
 * and tag options of each kind with filterPeople and filterTags. It turns them into SQL EXISTS
 * conditions with the build*In helpers and runs one union over the two media tables, optionally
 * limited to a period and ordered newest first. Each row's mf flag then picks Photo.Manage
 * (storage type 1) or Photo.Js3 (storage type 2). Photos move between components as Parcelables
 * and copy themselves with a shallow clone.
 */
package com.priravel.browser.photobook;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.priravel.browser.R;
import com.priravel.browser.app.AppComponents;
import com.priravel.browser.app.CableBayAppImpl;
import com.priravel.browser.data.ThumbnailLoader2;
import com.priravel.browser.util.ImageLoader;
import com.priravel.browser.util.PhotoBookSelectionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.photobook.PhotoBookPeriod;

public class PhotoListModel {

    /**
     * Base record for one media item of either storage kind. Subclasses add their own id field and
     * supply getFiles, getStorageName and getRemoteUri. Each subclass carries its own CREATOR,
     * because Photo is abstract and has none.
     */
    public static abstract class Photo implements Parcelable, Cloneable {

        /**
         * Row id in its media table. It is also the file id in face results, the media id in tag
         * tables and the file name stem in thumbnail and remote paths.
         */
        public long serverId;

        public String localPath;

        public String fileName;

        public long productionDate;

        public String[] attributes;

        /**
         * Set only by the two-argument constructor. The parcel carries it as one byte.
         */
        public boolean isDummy;

        public String deviceId;

        public String deviceName;

        public String metadata1;

        public long fileSize;

        /**
         * queryPhotos sets 1 for rows from medias_manage and 2 for rows from medias_js3.
         */
        public int storageType;

        /**
         * Relative path built in queryPhotos, such as manage/7/42_l.jpeg.
         */
        public String thumbnailPath;

        /**
         * Delegates to copy, so clone and copy give the same shallow copy. Subclasses override
         * both to return their own type.
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public Photo(long serverId, String localPath, String fileName,
                      long productionDate, String deviceId, String deviceName,
                      String metadata1, long fileSize, int storageType, String thumbnailPath) {
            this.serverId = serverId;
            this.localPath = localPath;
            this.fileName = fileName;
            this.productionDate = productionDate;
            this.deviceId = deviceId;
            this.deviceName = deviceName;
            this.metadata1 = metadata1;
            this.fileSize = fileSize;
            this.storageType = storageType;
            this.thumbnailPath = thumbnailPath;
        }

        // dummy
        public Photo(long serverId, int storageType) {
            this.serverId = serverId;
            this.storageType = storageType;
            this.isDummy = true;
        }

        /**
         * Reads the fields in the exact order writeToParcel writes them. Subclasses read their
         * extra fields after calling this, so changing either order shifts every later field.
         */
        protected Photo(Parcel in) {
            serverId = in.readLong();
            localPath = in.readString();
            fileName = in.readString();
            productionDate = in.readLong();
            attributes = in.createStringArray();
            isDummy = in.readByte() != 0;
            deviceId = in.readString();
            deviceName = in.readString();
            metadata1 = in.readString();
            fileSize = in.readLong();
            storageType = in.readInt();
            thumbnailPath = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(serverId);
            dest.writeString(localPath);
            dest.writeString(fileName);
            dest.writeLong(productionDate);
            dest.writeStringArray(attributes);
            dest.writeByte((byte) (isDummy ? 1 : 0));
            dest.writeString(deviceId);
            dest.writeString(deviceName);
            dest.writeString(metadata1);
            dest.writeLong(fileSize);
            dest.writeInt(storageType);
            dest.writeString(thumbnailPath);
        }

        public boolean isLocalPathMissing() {
            return localPath == null;
        }

        /**
         * Object.clone copies every field into a new object of the same runtime class, so the
         * attributes array is shared between original and copy. Photo implements Cloneable, so
         * super.clone does not throw here and the null branch is not reached.
         */
        public Photo copy() {
            try {
                return (Photo) super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

        /**
         * Builds a loader for this photo's thumbnail from the application-wide static context,
         * cast to AppComponents; targetDurationMs is passed through unchanged.
         */
        public ImageLoader.ExecutionCallback<Bitmap> loadThumbnail(int targetDurationMs) {
            return new ThumbnailLoader2((AppComponents) CableBayAppImpl.getStaticContext(), this, targetDurationMs);
        }

        /**
         * Photo without storage details. Its files, storage name and remote URI are all null, and
         * it writes nothing to the parcel beyond the base fields.
         */
        public static class Dummy extends Photo implements Parcelable {

            public Dummy(long serverId, int storageType) {
                super(serverId, storageType);
            }

            protected Dummy(Parcel in) {
                super(in);
            }

            public static final Creator<Dummy> CREATOR = new Creator<Dummy>() {
                @Override
                public Dummy createFromParcel(Parcel in) {
                    return new Dummy(in);
                }

                @Override
                public Dummy[] newArray(int size) {
                    return new Dummy[size];
                }
            };

            /**
             * The cast holds because Object.clone keeps the runtime class, so the copy of a Dummy
             * is a Dummy.
             */
            public Dummy copyDummy() {
                return (Dummy) super.copy();
            }

            @Override
            public Photo copy() {
                return copyDummy();
            }

            @Override
            public Object clone() throws CloneNotSupportedException {
                return copyDummy();
            }

            @Override
            public String getStorageName(Context context) {
                return null;
            }

            @Override
            public Uri getRemoteUri() {
                return null;
            }

            @Override
            public PhotoFiles getFiles(Context context) {
                return null;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                super.writeToParcel(dest, flags);
            }
        }

        /**
         * Photo from medias_manage (storage type 1), linked to an external service through
         * exServiceId and serviceType.
         */
        private static class Manage extends Photo implements Parcelable {

            public long exServiceId;

            public String serviceType;

            public Manage(long serverId, String localPath, String fileName,
                          long productionDate, String deviceId, String deviceName,
                          String serviceType, String metadata1, long fileSize, int storageType,
                          String thumbnailPath, long exServiceId) {
                super(serverId, localPath, fileName, productionDate, deviceId, deviceName,
                        metadata1, fileSize, storageType, thumbnailPath);
                this.exServiceId = exServiceId;
                this.serviceType = serviceType;
            }

            protected Manage(Parcel in) {
                super(in);
                exServiceId = in.readLong();
                serviceType = in.readString();
            }

            public static final Creator<Manage> CREATOR = new Creator<Manage>() {
                @Override
                public Manage createFromParcel(Parcel in) {
                    return new Manage(in);
                }

                @Override
                public Manage[] newArray(int size) {
                    return new Manage[size];
                }
            };

            @Override
            public PhotoFiles getFiles(Context context) {
                // Passes storage type 1 with exServiceId and a null charge account. Js3.getFiles
                // does the reverse.
                return PhotoBookSelectionHelper.getPhotoFiles(context, 1, serverId, exServiceId, null, localPath, deviceId);
            }

            @Override
            public String getStorageName(Context context) {
                // Maps four known service type strings to localized storage names. Any other
                // string gives null.
                switch (serviceType) {
                    case "com.dropbox":
                        return context.getString(R.string.storage_name_dropbox);
                    case "com.google.drive":
                        return context.getString(R.string.storage_name_googledrive);
                    case "com.databox":
                        return context.getString(R.string.storage_name_datasavebox);
                    case "com.sugarsync":
                        return context.getString(R.string.storage_name_sugarsync);
                }
                return null;
            }

            @Override
            public Uri getRemoteUri() {
                // Appends exServiceId and then serverId_m.jpeg to the base URI; exServiceId 7 and
                // serverId 42 give the segments 7/42_m.jpeg. The remote name ends in _m, while
                // thumbnailPath ends in _l.
                return Uri.parse("https://photos.example/manage").buildUpon()
                        .appendPath(Long.toString(exServiceId))
                        .appendPath(serverId + "_m.jpeg")
                        .build();
            }

            public Manage copyManage() {
                return (Manage) super.copy();
            }

            @Override
            public Photo copy() {
                return copyManage();
            }

            @Override
            public Object clone() throws CloneNotSupportedException {
                return copyManage();
            }

            /**
             * The extra fields go after the base fields, in the order Manage(Parcel) reads them
             * back.
             */
            public void writeToParcel(Parcel dest, int flags) {
                super.writeToParcel(dest, flags);
                dest.writeLong(exServiceId);
                dest.writeString(serviceType);
            }

        }

        /**
         * Photo from medias_js3 (storage type 2), linked to its charge account.
         */
        private static class Js3 extends Photo implements Parcelable {

            public long chargeAccountId;

            public Js3(long serverId, String localPath, String fileName,
                       long productionDate, String deviceId, String deviceName,
                       String metadata1, long fileSize, int storageType, String thumbnailPath,
                       long chargeAccountId) {
                super(serverId, localPath, fileName, productionDate, deviceId, deviceName,
                        metadata1, fileSize, storageType, thumbnailPath);
                this.chargeAccountId = chargeAccountId;
            }

            protected Js3(Parcel in) {
                super(in);
                chargeAccountId = in.readLong();
            }

            public static final Creator<Js3> CREATOR = new Creator<Js3>() {
                @Override
                public Js3 createFromParcel(Parcel in) {
                    return new Js3(in);
                }

                @Override
                public Js3[] newArray(int size) {
                    return new Js3[size];
                }
            };

            @Override
            public PhotoFiles getFiles(Context context) {
                // Passes storage type 2 with a null exServiceId and the chargeAccountId, the
                // reverse of Manage.getFiles.
                return PhotoBookSelectionHelper.getPhotoFiles(context, 2, serverId, null, chargeAccountId, localPath, deviceId);
            }

            @Override
            public String getStorageName(Context context) {
                return context.getString(R.string.storage_name_js3);
            }

            @Override
            public Uri getRemoteUri() {
                // Same layout as Manage.getRemoteUri, keyed by chargeAccountId instead of
                // exServiceId.
                return Uri.parse("https://photos.example/js3").buildUpon()
                        .appendPath(Long.toString(chargeAccountId))
                        .appendPath(serverId + "_m.jpeg")
                        .build();
            }

            public Js3 copyJs3() {
                return (Js3) super.copy();
            }

            @Override
            public Photo copy() {
                return copyJs3();
            }

            @Override
            public Object clone() throws CloneNotSupportedException {
                return copyJs3();
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                super.writeToParcel(dest, flags);
                dest.writeLong(chargeAccountId);
            }

        }

        /**
         * Value returned by getFiles: a cache file, a source file and a key, all built by
         * PhotoBookSelectionHelper.
         */
        public static class PhotoFiles {

            public File cacheFile;

            public File sourceFile;

            public String key;

            public PhotoFiles(File cacheFile, File sourceFile, String key) {
                this.cacheFile = cacheFile;
                this.sourceFile = sourceFile;
                this.key = key;
            }
        }

        public abstract PhotoFiles getFiles(Context context);

        public abstract String getStorageName(Context context);

        public abstract Uri getRemoteUri();

    }

    /**
     * Returns matching photos ordered by production date, newest first. Per table, the people, tag
     * and baby conditions are joined with OR, so a photo qualifies if it matches any checked
     * person, any checked tag or the baby filter. A null list turns its kind off. A non-null list
     * with nothing checked matches every photo only when no person and no tag is checked at all.
     */
    public static ArrayList<Photo> queryPhotos(@NonNull Context c,
                                               @Nullable PhotoBookPeriod period,
                                               @Nullable List<PhotoBookOption.People> peopleFilters,
                                               @Nullable List<PhotoBookOption.Tag> tagFilters,
                                               int filterBabyPhoto) {

        // Only checked entries of each subtype are kept. A null input list gives empty lists here,
        // so the later isEmpty checks also cover null input.
        List<PhotoBookOption.People.Manage> peopleFilterManages =
                filterPeople(peopleFilters, PhotoBookOption.People.Manage.class);
        List<PhotoBookOption.People.Js3> peopleFilterJs3s =
                filterPeople(peopleFilters, PhotoBookOption.People.Js3.class);

        List<PhotoBookOption.Tag.Manage> tagFilterManages =
                filterTags(tagFilters, PhotoBookOption.Tag.Manage.class);
        List<PhotoBookOption.Tag.Js3> tagFilterJs3s =
                filterTags(tagFilters, PhotoBookOption.Tag.Js3.class);
        List<PhotoBookOption.Tag.User> tagFilterUsers =
                filterTags(tagFilters, PhotoBookOption.Tag.User.class);

        SQLiteDatabase db = JsbvSchemaHelper.getInstance(c).getReadableDatabase();

        String peopleFilterManageCond, peopleFilterJs3Cond;
        // SQL "0" and "1" act as false and true in the OR chain. For example, with peopleFilters
        // an empty list and tagFilters null, both people lists and all three tag lists are empty.
        // Both people conditions become "1", and every row of both tables is returned.
        if (peopleFilters == null) {
            peopleFilterManageCond = "0";
            peopleFilterJs3Cond = "0";
        } else if (peopleFilterManages.isEmpty() && peopleFilterJs3s.isEmpty()) {
            if (tagFilterManages.isEmpty() && tagFilterJs3s.isEmpty() && tagFilterUsers.isEmpty()) {
                peopleFilterManageCond = "1";
                peopleFilterJs3Cond = "1";
            } else {
                peopleFilterManageCond = "0";
                peopleFilterJs3Cond = "0";
            }
        } else {
            // Each table gets its own condition. A table with no checked people of its kind gets
            // "0", so only faces from the other table count.
            if (peopleFilterManages.isEmpty()) {
                peopleFilterManageCond = "0";
            } else {
                //@formatter:off
                peopleFilterManageCond = "exists("
                        + "select * "
                        +   "from reco_face_result rfr "
                        +  "where mm.server_id=rfr.file_id "
                        +    "and rfr.storage_type=1 "
                        +    "and " + buildPeopleManageIn("rfr.face_group_people_id", peopleFilterManages)
                        +   ")";
                                //@formatter:on
            }
            if (peopleFilterJs3s.isEmpty()) {
                peopleFilterJs3Cond = "0";
            } else {
                //@formatter:off
                peopleFilterJs3Cond = "exists("
                        + "select * "
                        +   "from reco_face_result rfr "
                        +  "where mj.server_id=rfr.file_id "
                        +    "and rfr.storage_type=2 "
                        +    "and " + buildPeopleJs3In("rfr.face_group_people_id", peopleFilterJs3s)
                        +   ")";
                                //@formatter:on
            }
        }

        String tagFilterManageCond, tagFilterJs3Cond;
        // Mirrors the people branch. With no checked tags, the tag conditions become "1" only when
        // no people are checked either, so checked people alone decide the result.
        if (tagFilters == null) {
            tagFilterManageCond = "0";
            tagFilterJs3Cond = "0";
        } else if (tagFilterManages.isEmpty() && tagFilterJs3s.isEmpty() && tagFilterUsers.isEmpty()) {
            if (peopleFilterManages.isEmpty() && peopleFilterJs3s.isEmpty()) {
                tagFilterManageCond = "1";
                tagFilterJs3Cond = "1";
            } else {
                tagFilterManageCond = "0";
                tagFilterJs3Cond = "0";
            }
        } else {
            // With no user tags checked, each table is matched only against its own tag table.
            if (tagFilterUsers.isEmpty()) {
                if (tagFilterManages.isEmpty()) {
                    tagFilterManageCond = "0";
                } else {
                    //@formatter:off
                    tagFilterManageCond = "exists("
                            + "select * "
                            +   "from media_tags_manage mtm "
                            +  "where mm.server_id=mtm.media_id "
                            +    "and " + buildTagManageIn("mtm.tag_id", tagFilterManages)
                            +   ")";
                                    //@formatter:on
                }
                if (tagFilterJs3s.isEmpty()) {
                    tagFilterJs3Cond = "0";
                } else {
                    //@formatter:off
                    tagFilterJs3Cond = "exists("
                            + "select * "
                            +   "from media_tags_js3 mtj "
                            +  "where mj.server_id=mtj.media_id "
                            +    "and " + buildTagJs3In("mtj.tag_id", tagFilterJs3s)
                            +   ")";
                                    //@formatter:on
                }
            } else {
                // User tags sit in one table per storage kind and are matched with type=2. They
                // are OR'ed with that table's own tags, so both tables can match when only user
                // tags are checked.
                if (tagFilterManages.isEmpty()) {
                    //@formatter:off
                    tagFilterManageCond = "exists("
                            + "select * "
                            +   "from media_tags_users_manage mtum "
                            +  "where mm.server_id=mtum.media_id "
                            +    "and mtum.type=2 "
                            +    "and " + buildTagUserIn("mtum.tag_id", tagFilterUsers)
                            +   ")";
                                    //@formatter:on
                } else {
                    //@formatter:off
                    tagFilterManageCond = "("
                            + "exists("
                            + "select * "
                            +   "from media_tags_manage mtm "
                            +  "where mm.server_id=mtm.media_id "
                            +    "and " + buildTagManageIn("mtm.tag_id", tagFilterManages)
                            +   ") "
                            + "or exists("
                            + "select * "
                            +   "from media_tags_users_manage mtum "
                            +  "where mm.server_id=mtum.media_id "
                            +    "and mtum.type=2 "
                            +    "and " + buildTagUserIn("mtum.tag_id", tagFilterUsers)
                            +   ")"
                            + ")";
                                    //@formatter:on
                }
                if (tagFilterJs3s.isEmpty()) {
                    //@formatter:off
                    tagFilterJs3Cond = "exists("
                            + "select * "
                            +   "from media_tags_users_js3 mtuj "
                            +  "where mj.server_id=mtuj.media_id "
                            +    "and mtuj.type=2 "
                            +    "and " + buildTagUserIn("mtuj.tag_id", tagFilterUsers)
                            +   ")";
                                    //@formatter:on
                } else {
                    //@formatter:off
                    tagFilterJs3Cond = "("
                            + "exists("
                            + "select * "
                            +   "from media_tags_js3 mtj "
                            +  "where mj.server_id=mtj.media_id "
                            +    "and " + buildTagJs3In("mtj.tag_id", tagFilterJs3s)
                            +   ") "
                            + "or exists("
                            + "select * "
                            +   "from media_tags_users_js3 mtuj "
                            +  "where mj.server_id=mtuj.media_id "
                            +    "and mtuj.type=2 "
                            +    "and " + buildTagUserIn("mtuj.tag_id", tagFilterUsers)
                            +   ")"
                            + ")";
                                    //@formatter:on
                }
            }
        }

        String cond4BabyManage, cond4BabyJs3;
        //@formatter:off
        if (filterBabyPhoto == 1) {
            cond4BabyManage = "exists("
                    + "select * "
                    +   "from media_tags_manage mtm, "
                    +        "clusters_manage cm "
                    +  "where mm.server_id=mtm.media_id "
                    +    "and mtm.tag_id=cm.server_id "
                    +    "and cm.cluster_type=2 "
                    +    "and cm.tag_result in ('\u8d64\u3061\u3083\u3093','Babies')"
                    + ")";
            cond4BabyJs3 = "exists("
                    + "select * "
                    +   "from media_tags_js3 mtj, "
                    +        "clusters_js3 cj "
                    +  "where mj.server_id=mtj.media_id "
                    +    "and mtj.tag_id=cj.server_id "
                    +    "and cj.cluster_type=2 "
                    +    "and cj.tag_result in ('\u8d64\u3061\u3083\u3093','Babies')"
                    + ")";
            //@formatter:on
        } else {
            // "0" adds nothing to the OR chain.
            cond4BabyManage = "0";
            cond4BabyJs3 = "0";
        }

        final String unionQuery;
        {
            //@formatter:off
            String queryManage = "select mm.server_id as si,"
                    + "mm.local_path as lp,"
                    + "mm.file_name as fn,"
                    + "mm.production_date as pd,"
                    + "mm.device_id as di,"
                    + "1 as mf,"
                    + "mm.ex_service_id as esi,"
                    + "null as cai,"
                    + "mm.device_name as dn,"
                    + "mm.service_type as st,"
                    + "mm.file_size as fs,"
                    + "mm.metadata1 as md1 "
                    + "from medias_manage mm where "
                    + peopleFilterManageCond + " or "
                    + tagFilterManageCond + " or "
                    + cond4BabyManage;
            String queryJs3 = "select mj.server_id as si,"
                    + "mj.local_path as lp,"
                    + "mj.file_name as fn,"
                    + "mj.production_date as pd,"
                    + "mj.device_id as di,"
                    + "0 as mf,"
                    + "null as esi,"
                    + "mj.charge_account_id as cai,"
                    + "mj.device_name as dn,"
                    + "null as st,"
                    + "mj.file_size as fs,"
                    + "mj.metadata1 as md1 "
                    + "from medias_js3 mj where "
                    + peopleFilterJs3Cond + " or "
                    + tagFilterJs3Cond + " or "
                    + cond4BabyJs3;
            //@formatter:on

            unionQuery = "(" + queryManage + " union all " + queryJs3 + ")";
        }

        String[] columns = new String[] { "si", "lp", "fn", "pd", "di", "mf", "esi", "cai", "dn", "st", "fs", "md1" };
        String selection;
        String[] selectionArgs;
        // between includes both ends, so a photo whose production date equals the start or end
        // millis is returned.
        if (period != null) {
            selection = "pd between ? and ?";
            selectionArgs = new String[] { Long.toString(period.getStartMillis()),
                    Long.toString(period.getEndMillis()) };
        } else {
            selection = null;
            selectionArgs = null;
        }
        String sortOrder = "pd desc";
        Cursor cursor = db.query(unionQuery, columns, selection, selectionArgs, null, null, sortOrder);
        ArrayList<Photo> photos;
        try {
            // The column indexes below follow the order of the columns array.
            photos = new ArrayList<Photo>(cursor.getCount());
            while (cursor.moveToNext()) {
                long serverId = cursor.getLong(0);
                String localPath = cursor.getString(1);
                String fileName = cursor.getString(2);
                long productionDate = cursor.getLong(3);
                String deviceId = cursor.getString(4);
                int mediaFlag = cursor.getInt(5);
                // Boxed because each row fills only one of these ids, and the other is SQL null.
                Long exServiceId = cursor.isNull(6) ? null : cursor.getLong(6);
                Long chargeAccountId = cursor.isNull(7) ? null : cursor.getLong(7);
                String deviceName = cursor.getString(8);
                String serviceType = cursor.isNull(9) ? null : cursor.getString(9);
                long fileSize = cursor.getLong(10);
                String metadata1 = cursor.getString(11);

                String thumbnailPath;
                // A manage row with server id 42 and ex service id 7 gets manage/7/42_l.jpeg. A
                // js3 row with charge account 3 gets js3/3/42_l.jpeg.
                if (mediaFlag == 1) {
                    thumbnailPath = "manage/" + exServiceId + "/" + serverId + "_l.jpeg";
                } else {
                    thumbnailPath = "js3/" + chargeAccountId + "/" + serverId + "_l.jpeg";
                }

                int storageType;
                if (mediaFlag == 1) {
                    storageType = 1;
                } else {
                    storageType = 2;
                }

                // Js3 rows carry no service type, and Manage rows carry no charge account.
                if (mediaFlag == 1) {
                    photos.add(new Photo.Manage(serverId, localPath, fileName, productionDate,
                            deviceId, deviceName, serviceType, metadata1, fileSize, storageType,
                            thumbnailPath, exServiceId));
                } else {
                    photos.add(new Photo.Js3(serverId, localPath, fileName, productionDate,
                            deviceId, deviceName, metadata1, fileSize, storageType, thumbnailPath,
                            chargeAccountId));
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even when reading a row throws.
            cursor.close();
        }
        return photos;
    }

    /**
     * Keeps only the checked entries that are instances of klass, in list order. A null list gives
     * Collections.emptyList, which callers here only read.
     */
    @NonNull
    private static <T extends PhotoBookOption.People> List<T> filterPeople(
            @Nullable List<PhotoBookOption.People> from,
            Class<T> klass) {
        if (from == null) {
            return Collections.emptyList();
        }
        List<T> people = new ArrayList<T>();
        for (PhotoBookOption.People face : from) {
            if (face.checked && klass.isInstance(face)) {
                people.add(klass.cast(face));
            }
        }
        return people;
    }

    /**
     * Same as filterPeople, keyed on checked too.
     */
    @NonNull
    private static <T extends PhotoBookOption.Tag> List<T> filterTags(
            @Nullable List<PhotoBookOption.Tag> from,
            Class<T> klass) {
        if (from == null) {
            return Collections.emptyList();
        }
        List<T> tags = new ArrayList<T>();
        for (PhotoBookOption.Tag tag : from) {
            if (tag.checked && klass.isInstance(tag)) {
                tags.add(klass.cast(tag));
            }
        }
        return tags;
    }

    /**
     * Builds "column in(a,b,...)" from each person's faceId; faces 3 and 5 give
     * rfr.face_group_people_id in(3,5). Empty input throws, so callers build this only after an
     * isEmpty check.
     */
    private static String buildPeopleManageIn(String column, List<PhotoBookOption.People.Manage> filterPeops) {
        if (filterPeops.isEmpty()) {
            throw new IllegalArgumentException("empty list is not allowed");
        }
        StringBuilder b = new StringBuilder();
        b.append(column)
                .append(" in(");
        // The first flag keeps a comma from going before the first id.
        boolean first = true;
        for (PhotoBookOption.People.Manage people : filterPeops) {
            if (first) {
                first = false;
                b.append(people.faceId);
            } else {
                b.append(",").append(people.faceId);
            }
        }
        b.append(")");
        return b.toString();
    }

    private static String buildPeopleJs3In(String column, List<PhotoBookOption.People.Js3> filterPeops) {
        if (filterPeops.isEmpty()) {
            throw new IllegalArgumentException("empty list is not allowed");
        }
        StringBuilder b = new StringBuilder();
        b.append(column)
                .append(" in(");
        boolean first = true;
        for (PhotoBookOption.People.Js3 people : filterPeops) {
            if (first) {
                first = false;
                b.append(people.faceId);
            } else {
                b.append(",").append(people.faceId);
            }
        }
        b.append(")");
        return b.toString();
    }

    /**
     * Flattens the ids of every tag into one list, so tags with ids {1,2} and {9} give mtm.tag_id
     * in(1,2,9). The first flag spans all tags, so only the very first id has no comma before it.
     */
    private static String buildTagManageIn(String column, List<PhotoBookOption.Tag.Manage> filterTags) {
        if (filterTags.isEmpty()) {
            throw new IllegalArgumentException("empty list is not allowed");
        }
        StringBuilder b = new StringBuilder();
        b.append(column)
                .append(" in(");
        boolean first = true;
        for (PhotoBookOption.Tag.Manage tag : filterTags) {
            for (Long id : tag.ids) {
                if (first) {
                    first = false;
                    b.append(id);
                } else {
                    b.append(",").append(id);
                }
            }
        }
        b.append(")");
        return b.toString();
    }

    /**
     * Same flattening as buildTagManageIn, over js3 tags.
     */
    private static String buildTagJs3In(String column, List<PhotoBookOption.Tag.Js3> filterTags) {
        if (filterTags.isEmpty()) {
            throw new IllegalArgumentException("empty list is not allowed");
        }
        StringBuilder b = new StringBuilder();
        b.append(column)
                .append(" in(");
        boolean first = true;
        for (PhotoBookOption.Tag.Js3 tag : filterTags) {
            for (Long id : tag.ids) {
                if (first) {
                    first = false;
                    b.append(id);
                } else {
                    b.append(",").append(id);
                }
            }
        }
        b.append(")");
        return b.toString();
    }

    /**
     * Same flattening over user tags. Both tables' user-tag conditions use it.
     */
    private static String buildTagUserIn(String column, List<PhotoBookOption.Tag.User> filterTags) {
        if (filterTags.isEmpty()) {
            throw new IllegalArgumentException("empty list is not allowed");
        }
        StringBuilder b = new StringBuilder();
        b.append(column)
                .append(" in(");
        boolean first = true;
        for (PhotoBookOption.Tag.User tag : filterTags) {
            for (Long id : tag.ids) {
                if (first) {
                    first = false;
                    b.append(id);
                } else {
                    b.append(",").append(id);
                }
            }
        }
        b.append(")");
        return b.toString();
    }
}
