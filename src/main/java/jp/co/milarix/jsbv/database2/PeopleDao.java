package jp.co.milarix.jsbv.database2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.FaceGroupPeople;
import jp.co.milarix.jsbv.client.FaceRecord;
import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.client.Person;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.provider.JSBVRecognitionProvider;

public class PeopleDao {
    /**
     * Returns face groups that have more than one reco_face_result row, each with its count in
     * reco_count. The where text is spliced in as-is before the grouping, so it must use the face
     * or reco aliases and its ? markers must line up with whereArgs. An empty or null where keeps
     * every group.
     */
    public static List<FaceGroupPeople> findFaceGroupPeople(Context context, SQLiteDatabase db,
                                                            String where, String[] whereArgs) {
        List<FaceGroupPeople> faceGroups = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select ");
        sb.append("  face.*, ");
        sb.append("  count(reco.face_group_people_id) as reco_count ");
        sb.append("from ");
        sb.append("  face_group_people face ");
        // The inner join drops groups with no recognition rows, and the having clause then
        // requires at least two.
        sb.append("    inner join reco_face_result reco on face.server_id=reco.face_group_people_id ");
        if (!TextUtils.isEmpty(where)) {
            sb.append("where ");
            sb.append(where).append(" ");
        }
        sb.append("group by ");
        sb.append("  reco.face_group_people_id ");
        sb.append("having ");
        sb.append("  reco_count > 1 ");

        Cursor cursor = db.rawQuery(sb.toString(), whereArgs);
        if (cursor == null) {
            return faceGroups;
        }

        while (cursor.moveToNext()) {
            FaceGroupPeople faceGroup = FaceGroupPeople.fromCursor(cursor);
            faceGroups.add(faceGroup);

            // A group linked to a person (userPeopleId above zero) gets that user_people row as
            // extraData; when the row is missing, extraData is left as it is and the loop moves
            // on.
            if (faceGroup.userPeopleId > 0) {
                Cursor userPeopleCursor = db.query("user_people", null,
                        "server_id=?",
                        new String[] { Long.toString(faceGroup.userPeopleId) },
                        null, null, null);
                if (userPeopleCursor == null) {
                    continue;
                }
                if (!userPeopleCursor.moveToFirst()) {
                    userPeopleCursor.close();
                    continue;
                }
                faceGroup.extraData = Person.fromCursor(userPeopleCursor);
                userPeopleCursor.close();
            }
        }
        cursor.close();

        return faceGroups;
    }

    /**
     * Returns the first user_people row whose people_name equals name, or null when none matches;
     * with several matches the pick follows SQLite's row order, since no order is given.
     */
    public static Person findUserPeopleByName(Context context, String name) {
        List<Person> users = queryUserPeople(context, JsbvSchemaHelper.getInstance(context).getReadableDatabase(),
                "people_name=?", new String[] { name });
        if (users.size() > 0) {
            return users.get(0);
        } else {
            return null;
        }
    }

    /**
     * Reads all user_people columns for rows matching selection; a null selection returns the
     * whole table, and a missing cursor gives an empty list.
     */
    public static List<Person> queryUserPeople(Context context, SQLiteDatabase db, String selection, String[] selectionArgs) {
        List<Person> persons = new ArrayList<>();
        Cursor cursor = db.query("user_people", null, selection, selectionArgs, null, null, null);
        if (cursor == null) {
            return persons;
        }
        while (cursor.moveToNext()) {
            Person user = Person.fromCursor(cursor);
            persons.add(user);
        }
        cursor.close();
        return persons;
    }

    /**
     * Finds persons whose name contains name and who are linked to at least one face group by the
     * inner join; names starting with '#000' are left out. Grouping by people_name keeps one row
     * per name, sorted by name. Null comes back only when no cursor is returned, otherwise a
     * possibly empty list.
     */
    @Nullable
    public static List<Person> searchUserPeopleByName(Context context, SQLiteDatabase db, String name) {
        // The argument is wrapped in % on the SQL side, so % or _ inside name also act as
        // wildcards, and SQLite's LIKE ignores case for ASCII letters only.
        Cursor cursor = db.rawQuery(
                "select user.* from user_people as user "
                        + "  inner join face_group_people as face on user.server_id=face.user_people_id "
                        + "where "
                        + "  user.people_name like '%' || ? || '%' and "
                        + "  user.people_name not like '#000%' "
                        + " group by user.people_name"
                        + " order by user.people_name",
                new String[]{ name });
        if (cursor == null) {
            return null;
        }

        List<Person> persons = new ArrayList<>();
        Person person;

        while (cursor.moveToNext()) {
            person = Person.fromCursor(cursor);
            persons.add(person);
        }

        cursor.close();
        return persons;
    }



    /**
     * 指定したストレージの顔グループ一覧を取得します。
     */
    public static List<FaceGroupPeople> listFaceGroupPeople(Context context, boolean isJs3) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();

        List<FaceGroupPeople> faceGroups = new ArrayList<>();
        String where = "";
        String[] whereArgs = null;

        // 表示フラグが0の顔グループのみに絞込
        where += "face.storage_type=?";
        where += " and face.display_flag=0";
        // isJs3 maps to storage type 2 and false to 1, the values stored in face.storage_type.
        whereArgs = new String[]{
                isJs3 ? Integer.toString(2) : Integer.toString(1)
        };

        // The face alias used in where is the one that findFaceGroupPeople defines for
        // face_group_people.
        faceGroups.addAll(findFaceGroupPeople(context, db, where, whereArgs));

        return faceGroups;
    }


    /**
     * 顔画像のURLとパスをすべて取得します。
     */
    public static final List<Pair<String, String>> listFaceImageUrls(Context context,
                                                                     boolean isJs3) {
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();

        // Passing a null id leaves out the group filter, so every face group of the chosen storage
        // yields one pair.
        String query = buildFaceImageQuery(context, isJs3, null);

        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor == null) {
            return result;
        }

        while (cursor.moveToNext()) {
            // Column 0 is the URL and column 1 the local path, in the order buildFaceImageQuery
            // selects them; either is null when no media row matches the group's file, because
            // SQLite concatenation with NULL yields NULL.
            result.add(new Pair<String, String>(cursor.getString(0), cursor.getString(1)));
        }

        cursor.close();

        return result;
    }

    /**
     * Builds SQL returning one url and one path per face group of the chosen storage. Both are
     * composed in SQLite from the media row's account column (charge_account_id for js3,
     * ex_service_id for manage), the group's file_id and its face_number. A non-null
     * faceGroupPeopleId narrows the result to that group.
     */
    public static final String buildFaceImageQuery(Context context, boolean isJs3, Long faceGroupPeopleId) {
        int storageType;
        String storageDirectoryName;
        String urlPathBase;
        String exServiceIdFieldName;
        String mediasServiceTableName;
        if (isJs3) {
            storageType = 2;
            storageDirectoryName = "js3";
            urlPathBase = "https://files.example/faces/js3";
            exServiceIdFieldName = "charge_account_id";
            mediasServiceTableName = "medias_js3";
        } else {
            storageType = 1;
            storageDirectoryName = "manage";
            urlPathBase = "https://files.example/faces/manage";
            exServiceIdFieldName = "ex_service_id";
            mediasServiceTableName = "medias_manage";
        }
        // The files-dir path sits inside a quoted SQL literal, so for js3 the column reads <files
        // dir>/js3/<charge_account_id>/face/<file_id>_<face_number>.jpeg.
        String facePathField = "'" + context.getFilesDir().getAbsolutePath()
                + "/" + storageDirectoryName + "/'"
                + " || " + exServiceIdFieldName + " || "
                + "'/face/' || file_id || '_' || "
                + "face_number || '.jpeg' as path";
        String faceUrlField = "'" + urlPathBase + "/' || " + exServiceIdFieldName
                + " || '/face/' || file_id || '_' || "
                + "face_number || '.jpeg' as url";

        StringBuilder sb = new StringBuilder();
        sb.append("select ").append(faceUrlField).append(",").append(facePathField).append(" ");
        sb.append("from ");
        sb.append("  face_group_people fg ");
        sb.append("    left join ").append(mediasServiceTableName).append(" mm ");
        sb.append("on fg.file_id=mm.server_id ");
        sb.append("where ");
        // Storage type and group id are numbers appended straight into the text, so the query runs
        // without bind arguments.
        sb.append("  fg.storage_type=").append(storageType);
        if (faceGroupPeopleId != null) {
            sb.append(" and fg.server_id=").append(faceGroupPeopleId.toString());
        }

        return sb.toString();
    }

    /**
     * 顔画像ファイルのパスを取得します。
     */
    public static final String getFaceImagePath(Context context, FaceGroupPeople fg) {
        String storageDirectoryName;
        Uri mediasServiceTableUri;
        boolean isJs3;
        // Storage type 2 selects the js3 media table, directory and charge account id; any other
        // value falls back to manage and the ex service id, the same choices buildFaceImageQuery
        // makes.
        if (fg.storageType == 2) {
            mediasServiceTableUri = JSBVRecognitionProvider.mediasJs3Uri;
            storageDirectoryName = "js3";
            isJs3 = true;
        } else {
            mediasServiceTableUri = JSBVRecognitionProvider.mediasManageUri;
            storageDirectoryName = "manage";
            isJs3 = false;
        }

        // The media row is read through the content provider rather than the database directly; a
        // missing cursor or no row for fileId yields null instead of a path.
        Cursor cursor = context.getContentResolver().query(
                mediasServiceTableUri,
                null,
                "server_id=?",
                new String[]{Long.toString(fg.fileId)},
                null);
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        Media media = Media.fromCursor(cursor);
        cursor.close();

        return buildFacePath(context,
                storageDirectoryName,
                isJs3 ? media.chargeAccountId : media.exServiceId,
                fg.fileId, fg.faceNumber);
    }

    /**
     * Fills the placeholders by literal replacement; for example files dir /data/files with
     * manage, 12, 345 and 2 gives /data/files/manage/12/face/345_2.jpeg.
     */
    public static final String buildFacePath(Context context, String storageDirectoryName,
                                             long exServiceId, long fileManageId, int faceNumber) {
        String path = context.getFilesDir().getAbsolutePath()
                + "/" + storageDirectoryName + "/"
                + "%%EX_SERVICE_ID%%/face/%%FILE_MANAGE_ID%%_%%FACE_NUMBER%%.jpeg";

        path = path.replace("%%EX_SERVICE_ID%%", Long.toString(exServiceId))
                .replace("%%FILE_MANAGE_ID%%", Long.toString(fileManageId))
                .replace("%%FACE_NUMBER%%", Integer.toString(faceNumber));

        return path;
    }

    /**
     * With CONFLICT_IGNORE, a row that breaks a constraint is skipped, -1 is returned and the
     * stored row stays unchanged; otherwise the new row id comes back.
     */
    public static long insertUserPeople(Context context, Person user) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        return db.insertWithOnConflict("user_people", null, user.toContentValues(), SQLiteDatabase.CONFLICT_IGNORE);
    }
    /**
     * Same conflict handling as insertUserPeople, applied to a face group row.
     */
    public static long insertFaceGroupPeople(Context context, FaceGroupPeople faceGroup) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        return db.insertWithOnConflict("face_group_people", null, faceGroup.toContentValues(), SQLiteDatabase.CONFLICT_IGNORE);
    }
    /**
     * Same conflict handling for a recognition row; the flag is only passed on to the record's
     * toContentValues.
     */
    public static long insertRecoFaceResult(Context context, FaceRecord record, boolean recordStorageType) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        return db.insertWithOnConflict("reco_face_result", null,
                record.toContentValues(recordStorageType), SQLiteDatabase.CONFLICT_IGNORE);
    }
    /**
     * Overwrites the face_group_people row whose server_id equals the group's serverId and returns
     * the number of rows changed, 0 when none matches.
     */
    public static int updateFaceGroupPeople(Context context, FaceGroupPeople faceGroup) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        return db.update("face_group_people",
                faceGroup.toContentValues(),
                "server_id=?", new String[] {
                        Long.toString(faceGroup.serverId) });
    }
    /**
     * Updates the user_people row with the same serverId; under CONFLICT_IGNORE an update that
     * breaks a constraint changes nothing instead of throwing, and the int row count is widened to
     * long.
     */
    public static long updateUserPeople(Context context, Person user) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        return db.updateWithOnConflict("user_people",
                user.toContentValues(),
                "server_id=?",
                new String[]{
                        Long.toString(user.serverId)
                },
                SQLiteDatabase.CONFLICT_IGNORE);
    }
    /**
     * Empties user_people, face_group_people and reco_face_result in that order, one delete
     * statement each.
     */
    public static void clearPeopleTables(Context context) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        db.delete("user_people", null, null);
        db.delete("face_group_people", null, null);
        db.delete("reco_face_result", null, null);
    }

    /**
     * 指定したファイルに一致する顔グループが存在するかどうかのチェックを行います。
     *
     * @return true:存在する false:存在しない
     */
    public static boolean hasFaceGroupForMedia(Context context, Media media) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        // Matches on the media's server id and its storage, 2 for js3 and 1 otherwise; a missing
        // cursor or no first row gives false.
        Cursor cursor = db.query("face_group_people",
                null,
                "file_id=? and storage_type=?",
                new String[] { Long.toString(media.serverId), Integer.toString(media.isJs3() ? 2 : 1) },
                null,
                null,
                null);
        if(cursor == null){
            return false;
        }
        if(!cursor.moveToFirst()){
            cursor.close();
            return false;
        }
        int size = cursor.getCount();
        cursor.close();
        return (size > 0);
    }
}
