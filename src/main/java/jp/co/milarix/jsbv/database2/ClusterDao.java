/*
 * Static queries over the cluster tables through the shared schema helper's database. They check
 * whether a user-defined cluster name exists, list the clusters of one type with a media count per
 * cluster, and bulk-delete subdivision-flagged user tags. Storage type 1 points at the manage
 * tables and 2 at the js3 ones. Each method builds its SQL from those table names and binds user
 * values as arguments, and the methods keep no state between calls.
 */
package jp.co.milarix.jsbv.database2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;

public class ClusterDao {
    /**
     * Returns true when at least one clusters_users row has a name equal to name. Cluster type
     * only gates the lookup: any value other than 1 or 2 gives false without querying. Storage
     * type only picks the joined user media-tag table, 1 for manage and any other value for js3.
     */
    public static final boolean hasClusterWithName(Context context, int clusterType, int storageType, String name) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        switch(clusterType) {
            case 1:
            case 2:
                String userTagsMediaTagsTable = (storageType == 1)
                        ? "media_tags_users_manage" :
                        "media_tags_users_js3";

                StringBuilder query = new StringBuilder();
                query.append("select ");
                query.append("  tag._id, tag.server_id, tag.name, tag.kana, tag.type, tag.lang, tag.preset, tag.pref_code, tag.v_sync_version ");
                query.append("from ");
                query.append("  clusters_users as tag ");
                // The left joins never remove a cluster, but a cluster linked to several media or
                // subdivision rows shows up several times; here only a non-zero count matters, so
                // repeats are harmless.
                query.append("    left join ").append(userTagsMediaTagsTable)
                        .append(" as media_tag on tag.server_id=media_tag.tag_id ");
                query.append("    left join subdivision_location")
                        .append(" as sub_l on tag.server_id=sub_l.user_location_id ");
                query.append("    left join subdivision_tag")
                        .append(" as sub_t on tag.server_id=sub_t.user_tag_id ");

                // Wrapping the join in a subquery lets the outer filter use the plain name column,
                // and binding name as an argument means quotes in it need no escaping.
                StringBuilder wrapperQuery = new StringBuilder();
                wrapperQuery.append("select ");
                wrapperQuery.append("  * ");
                wrapperQuery.append("from (").append(query).append(")");
                wrapperQuery.append(" where ").append("name").append("=?");

                Cursor cursor = db.rawQuery(wrapperQuery.toString(), new String[]{name});
                if (cursor == null) {
                    return false;
                }
                int size = cursor.getCount();
                cursor.close();
                return (size > 0);
            default:
                return false;
        }
    }

    /**
     * Lists clusters of one type in one storage, each with the number of media tagged with it.
     * Cluster type 1 keeps rows whose admin2 is set and gives them an empty name; type 2 keeps
     * rows whose estimation_target is set and names them from tag_result. An unknown storage or
     * cluster type returns an empty list without querying.
     */
    public static final List<Cluster> listClusters(Context context,
                                                   int clusterType, int storageType) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();

        String clusterTableName;
        String userTagsMediasTableName;
        String subdivisionType;
        String clusterNameTextExp;
        switch (storageType) {
            case 1:
                clusterTableName = "clusters_manage";
                userTagsMediasTableName = "media_tags_manage";
                switch (clusterType) {
                    case 1:
                        subdivisionType = "admin2";
                        clusterNameTextExp = "'' as name";
                        break;

                    case 2:
                        subdivisionType = "estimation_target";
                        clusterNameTextExp = "tag_result as name";
                        break;

                    default:
                        return new ArrayList<>();
                }
                break;

            case 2:
                clusterTableName = "clusters_js3";
                userTagsMediasTableName = "media_tags_js3";
                switch (clusterType) {
                    case 1:
                        subdivisionType = "admin2";
                        clusterNameTextExp = "'' as name";
                        break;

                    case 2:
                        subdivisionType = "estimation_target";
                        clusterNameTextExp = "tag_result as name";
                        break;

                    default:
                        return new ArrayList<>();
                }
                break;

            default:
                return new ArrayList<>();
        }
        // Double-percent placeholders are swapped below for the chosen names; for example storage
        // 2 with cluster type 1 reads media_tags_js3 left-joined to clusters_js3 and filters on
        // admin2 is not null.
        StringBuilder query = new StringBuilder();
        query.append("select " + "clusters.*, %%NAME%%, count(media_id) ");
        query.append(" from %%MEDIA_TAGS_TABLE%% media_tags left join %%CLUSTERS_TABLE%% clusters").append(" ");
        query.append("on media_tags.tag_id=clusters.server_id").append(" ");
        query.append(" where tag_id in ( ");
        query.append("        select server_id ");
        query.append("        from %%CLUSTERS_TABLE%% ");
        query.append("        where cluster_type=? and %%SUB_TGT%% is not null ");
        query.append(" ) ");
        // Grouping by tag_id gives one row per cluster with count(media_id) as its media count;
        // because media_tags is the driving table, a cluster with no media_tags row never appears.
        query.append(" group by tag_id ");
        // replaceAll reads its first argument as a regex, but these placeholders hold no special
        // characters, so each occurrence is replaced literally, including both uses of the
        // clusters table.
        String rawQuery = query.toString()
                .replaceAll("%%MEDIA_TAGS_TABLE%%", userTagsMediasTableName)
                .replaceAll("%%CLUSTERS_TABLE%%", clusterTableName)
                .replaceAll("%%SUB_TGT%%", subdivisionType)
                .replaceAll("%%NAME%%", clusterNameTextExp);


        Cursor cursor = db.rawQuery(rawQuery, new String[]{Integer.toString(clusterType)});
        if (cursor == null) {
            return new ArrayList<>();
        }

        List<Cluster> result = new ArrayList<>();
        while (cursor.moveToNext()) {
            Cluster cluster = Cluster.fromCursor(context, cursor, storageType);
            result.add(cluster);
        }
        cursor.close();
        return result;
    }

    /**
     * Removes every row with subdivision_flag 1 and type 2 from both the js3 and the manage user
     * media-tag tables, as two separate statements on the writable database.
     */
    public static void deleteSubdivisionTags(Context context) {
        StringBuilder deleteQuery = new StringBuilder();
        deleteQuery.append("delete from %%TABLE%% where ");
        deleteQuery.append("subdivision_flag").append("=1");
        deleteQuery.append(" and type = 2");
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getWritableDatabase();
        db.execSQL(deleteQuery.toString().replace("%%TABLE%%", "media_tags_users_js3"));
        db.execSQL(deleteQuery.toString().replace("%%TABLE%%", "media_tags_users_manage"));
    }
}
