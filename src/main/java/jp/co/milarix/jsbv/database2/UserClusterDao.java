/*
 * Instance access to user-defined clusters in clusters_users and to their media links, with one
 * link table per storage. Each method reaches the shared schema helper's database through the
 * context held by the instance. Lookups resolve a cluster by type and displayed name or by server
 * id, list the media attached to a tag, or find one link. Writes insert or update clusters_users
 * rows and add or remove links. findUserDefCluster maps storage 1 to manage and any other value to
 * js3. listMediaByTag and findMediaTagId map 2 to js3 and any other value to manage, while
 * insertMediaTag and deleteMediaTag accept only 1 or 2.
 */
package jp.co.milarix.jsbv.database2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.client.UserDefCluster;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;

public class UserClusterDao {

    /**
     * Used to reach the schema helper and, in findCluster, passed to Cluster.fromCursorLite.
     */
    private Context context;

    public UserClusterDao(Context context) {
        super();
        this.context = context;
    }

    /**
     * Returns the first user cluster of tagType whose displayed name equals tagName, lowest preset
     * first, or null. For type 1 clusters with a subdivision_location admin1, the displayed name
     * is admin1 followed by the cluster name. The two are joined directly for dbLang jp and with a
     * space otherwise, so admin1 Kyoto and name Station give KyotoStation or Kyoto Station.
     */
    public UserDefCluster findUserDefCluster(int tagType, int storageType, String dbLang, String tagName) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();

        String userTagsMediaTagsTable = (storageType == 1) ? "media_tags_users_manage" : "media_tags_users_js3";

        StringBuilder tagFlagSubQuery = new StringBuilder();
        if(TextUtils.equals(dbLang, "jp")) {
            tagFlagSubQuery.append("sub_l.admin1 || tag.name");
        } else {
            tagFlagSubQuery.append("sub_l.admin1 || ' ' || tag.name");
        }
        StringBuilder query = new StringBuilder();
        query.append("select ");
        query.append("  tag._id, tag.server_id, case tag.type when 1 then case when sub_l.admin1 " +
                "is not null then " + tagFlagSubQuery.toString() + " else tag.name end else tag.name" +
                " end as name, tag.kana, tag.type, " +
                "tag.lang, tag.preset, tag.pref_code, " +
                "tag.v_sync_version ");
        query.append("from ");
        query.append("  clusters_users as tag ");
        query.append("    left join ").append(userTagsMediaTagsTable)
                .append(" as media_tag on tag.server_id=media_tag.tag_id ");
        query.append("    left join subdivision_location")
                .append(" as sub_l on tag.server_id=sub_l.user_location_id ");
        query.append("    left join subdivision_tag")
                .append(" as sub_t on tag.server_id=sub_t.user_tag_id ");

        query.append("where ").append("  tag.").append("type").append("=?");

        StringBuilder queryWrapper = new StringBuilder();
        queryWrapper.append("select ");
        queryWrapper.append("  * ");
        queryWrapper.append("from (").append(query).append(")");
        // The name filter sits on the wrapper so it compares against the computed name alias
        // rather than the stored column.
        queryWrapper.append(" where ").append("name").append("=? ");
        queryWrapper.append(" order by ").append("preset");

        // Bind order follows the ? markers in the SQL text: the inner type filter comes first,
        // then the outer name filter.
        Cursor cursor = db.rawQuery(queryWrapper.toString(), new String[]{Integer.toString(tagType), tagName});

        if (cursor == null) {
            return null;
        }

        UserDefCluster result = null;
        if(cursor.moveToFirst()){
            result = UserDefCluster.fromCursor(cursor);

        }
        cursor.close();

        return result;
    }

    /**
     * Reads one clusters_users row by server id, with storage type only passed on to
     * Cluster.fromCursorLite. The cluster's own alternateServerId is added to its excludedIds
     * before returning, and null comes back when no row matches.
     */
    public Cluster findCluster(int storageType, long clustersUsersServerId) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query("clusters_users", null,
                "server_id=?", new String[]{Long.toString(clustersUsersServerId)},
                null, null, null);

        if (cursor == null) {
            return null;
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        Cluster result = Cluster.fromCursorLite(context, cursor, storageType);
        result.excludedIds.add(result.alternateServerId);
        cursor.close();

        return result;
    }

    public List<Media> listMediaByTag(int storageType, long tagId) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();

        String mediaTableName;
        String mediaTagsTableName;

        // Storage type 2 selects the js3 tables, any other value the manage ones.
        if (storageType == 2) {
            mediaTableName = "medias_js3";
            mediaTagsTableName = "media_tags_users_js3";
        } else { // manage
            mediaTableName = "medias_manage";
            mediaTagsTableName = "media_tags_users_manage";
        }

        // Because the where clause tests mt.tag_id, media without a matching link row drop out, so
        // the left join behaves as an inner join; a media linked to the tag by several rows
        // appears once per row.
        String query = "select mj.* from " + mediaTableName + " as mj "
                + " left join " + mediaTagsTableName + " as mt on mj.server_id=mt.media_id"
                + " where mt.tag_id=?";

        Cursor cursor = db.rawQuery(query, new String[]{Long.toString(tagId)});

        List<Media> result = new ArrayList<>();
        if (cursor == null) {
            return result;
        }

        while (cursor.moveToNext()) {
            Media media = Media.fromCursor(cursor);
            result.add(media);
        }
        cursor.close();

        return result;
    }

    /**
     * Returns the server_id of the first link row matching type, media and tag, or null when none
     * exists.
     */
    public Long findMediaTagId(int storageType, int type, long mediaId, long clustersUsersId) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();

        String userTagsMediaTagsTableName = (storageType == 2) ?
                "media_tags_users_js3" : "media_tags_users_manage";

        Cursor cursor = db.query(userTagsMediaTagsTableName,
                null,
                "type=? AND media_id=? AND tag_id=?",
                new String[]{Integer.toString(type), Long.toString(mediaId),
                        Long.toString(clustersUsersId)},
                null, null, null);

        if (cursor == null) {
            return null;
        }

        Long result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getLong(cursor.getColumnIndex("server_id"));
        }
        cursor.close();
        return result;
    }

    /**
     * Inserts a clusters_users row and returns its row id, or -1 on failure; the int argument lang
     * fills the type column and langName fills lang.
     */
    public long insertUserCluster(long serverId, String name, int lang, String langName, long vSyncVersion) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("server_id", serverId);
        values.put("name", name);
        values.put("type", lang);
        values.put("lang", langName);
        values.put("v_sync_version", vSyncVersion);
        return db.insert("clusters_users", null, values);
    }

    /**
     * Updates the name and sync version of the cluster with this type and server id, writing
     * server_id back unchanged. Returns the changed row count, 0 when the type does not match.
     */
    public int updateUserClusterByServerId(long serverId, int tvType, String tag, long vSyncVersion) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("server_id", serverId);
        values.put("name", tag);
        values.put("v_sync_version", vSyncVersion);

        return db.update("clusters_users", values,
                "type=? AND server_id=?",
                new String[]{Integer.toString(tvType), Long.toString(serverId)});
    }

    /**
     * Matches on the local _id instead, so a row can have its server_id set or replaced; the type
     * must still match.
     */
    public int updateUserClusterById(long localId, long serverId, int tvType, String tag, long vSyncVersion) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("server_id", serverId);
        values.put("name", tag);
        values.put("v_sync_version", vSyncVersion);

        return db.update("clusters_users", values,
                "type=? AND _id=?",
                new String[]{Integer.toString(tvType), Long.toString(localId)});
    }

    /**
     * Links a media to a tag in the user link table of storage 1 (manage) or 2 (js3), storing
     * subdivisionType in subdivision_flag, the column deleteSubdivisionTags filters on. Any other
     * storage type writes nothing and returns -1.
     */
    public long insertMediaTag(int storageType, int tvType, long serverId, long fmId, long tagId,
                               int subdivisionType) {

        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("server_id", serverId);
        values.put("tag_id", tagId);
        values.put("type", tvType);
        values.put("media_id", fmId);
        values.put("subdivision_flag", subdivisionType);
        switch (storageType) {
            case 1:
                return db.insert("media_tags_users_manage", null, values);
            case 2:
                return db.insert("media_tags_users_js3", null, values);
            default:
                return -1;
        }
    }

    /**
     * Deletes the link rows matching tag, type and media in the chosen storage and returns how
     * many were removed; a storage type other than 1 or 2 returns -1 without touching the
     * database.
     */
    public int deleteMediaTag(int storageType, int type, long fileManageId, long tagIdId) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getWritableDatabase();
        StringBuilder whereBuilder = new StringBuilder();
        // The argument arrays below follow this marker order: tag id, type, media id.
        whereBuilder.append("tag_id").append("=? and ");
        whereBuilder.append("type").append("=? and ");
        whereBuilder.append("media_id").append("=?");

        switch (storageType) {
            case 1:
                return db.delete("media_tags_users_manage",
                        whereBuilder.toString(),
                        new String[] { Long.toString(tagIdId), Integer.toString(type), Long.toString(fileManageId) });
            case 2:
                return db.delete("media_tags_users_js3",
                        whereBuilder.toString(),
                        new String[] { Long.toString(tagIdId), Integer.toString(type), Long.toString(fileManageId) });
            default:
                return -1;
        }
    }
}
