/*
 * Builds raw SQLite SELECT statements over the medias_manage and medias_js3 tables, runs each one
 * with rawQuery and returns the open Cursor. Every method follows the same steps. It turns the
 * device's current default time zone into strftime modifiers, adds a formatted production-date
 * column, and may join a tag or face table. It then builds one WHERE string in which the first
 * condition opens with " where " and each later one with " and ", followed by GROUP BY and ORDER
 * BY. The methods share no state, and each call reads the default zone afresh, so a zone change
 * takes effect on the next query.
 */
package jp.co.milarix.jsbv.database2;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.jsbv.search.ClusterSearch;

/**
 * Raw media queries. Each result carries an extra column with the production date
 * formatted as yyyy.MM.dd in the default time zone.
 */
public class MediaQuery {

    /**
     * Selects medias_manage rows whose user tags (media_tags_users_manage.tag_id) are in tagIds,
     * optionally limited to a production_date range and to hit dates. Rows come back one per
     * server_id with an added date_source column.
     */
    public static Cursor queryMediasByUserTagIdList(SQLiteDatabase db, Long timeFrom, Long timeTo, List<String> hitDates,
                                                    String order, List<Long> tagIds) {
        // The zone is read on every call rather than cached, so date_source always follows the
        // zone that is current when the query is built.
        TimeZone tz = TimeZone.getDefault();
        String hours = AppUtils.getHoursOffsetText(tz);
        String minutes = AppUtils.getMinutesOffsetText(tz);
        List<String> dateFuncOptions = new ArrayList<String>();
        // 'unixepoch' must come first so strftime reads the number as Unix seconds. The zone
        // offset texts follow it as further SQLite date modifiers that shift the result before
        // formatting.
        dateFuncOptions.add("'unixepoch'");
        // Empty offset texts are left out, so a zone with no hour or minute offset adds no blank
        // modifier to the strftime call.
        if (!TextUtils.isEmpty(hours)) {
            dateFuncOptions.add(hours);
        }
        if (!TextUtils.isEmpty(minutes)) {
            dateFuncOptions.add(minutes);
        }
        String juncTb = "media_tags_users_manage";
        // only a null list disables the tag filter here
        String tmClause = tagIds == null ? "" : " in (" + TextUtils.join(",", tagIds) + ")";
        String dateWhere = null;
        // Both bounds must be non-null for any date filter. BETWEEN includes both ends and
        // compares the raw production_date values, so for example a timeTo equal to a row's
        // production_date still matches.
        if (timeFrom != null && timeTo != null) {
            dateWhere = "production_date between " + timeFrom + " and " + timeTo;
        } else {
            dateWhere = "";
        }

        final StringBuilder sb = new StringBuilder();
        String groupBy = "";
        final StringBuilder where = new StringBuilder();
        // production_date is divided by 1000 before strftime, which treats the column as
        // milliseconds. For example 1500000000000 becomes 1500000000 seconds, which is then
        // formatted as yyyy.MM.dd.
        sb.append("select medias_manage.*, strftime('%Y.%m.%d',production_date / 1000, "
                + TextUtils.join(",", dateFuncOptions) + ") as date_source from ");
        sb.append("medias_manage");

        // The junction table is joined only when a tag clause exists. Without one the query reads
        // medias_manage alone and adds no GROUP BY.
        if (!TextUtils.isEmpty(tmClause)) {
            sb.append(" left join ").append(juncTb).append(" on ")
                    .append("medias_manage.server_id").append("=").append(juncTb).append(".media_id");
            where.append(" where ").append(juncTb).append(".tag_id").append(tmClause);
            // The join yields one row per matching tag, so a medium tagged 3 and 5 queried with
            // tagIds [3,5] appears twice. Grouping by server_id folds those rows back into one.
            groupBy += groupBy + " group by medias_manage.server_id ";
        }
        if (timeFrom != null && timeTo != null) {
            // Whether " where " or " and " is used depends on whether a tag condition was already
            // written. This keeps the clause valid whichever filters are present.
            if (where.length() == 0) {
                where.append(" where ");
            } else {
                where.append(" and ");
            }
            where.append(dateWhere);
        }
        // hitDates is dereferenced directly, so callers pass a list, possibly empty. Each
        // condition is built against the date_source alias, which SQLite accepts in WHERE. All
        // conditions are joined with " and " inside one pair of parentheses.
        if (hitDates.size() > 0) {
            where.append(where.length() == 0 ? " where " : " and ");
            List<String> hitClauses = new ArrayList<String>();
            for (String hitDate : hitDates) {
                hitClauses.add(ClusterSearch.buildDateCondition("date_source", hitDate));
            }
            where.append("(").append(TextUtils.join(" and ", hitClauses)).append(")");
        }

        // The pieces are appended in the order SQL requires: FROM and JOIN, then WHERE, then GROUP
        // BY, and ORDER BY last.
        sb.append(where).append(groupBy);
        // order is inserted verbatim as the ORDER BY expression, so it must be a valid SQLite
        // ordering term over these columns.
        if (!TextUtils.isEmpty(order)) {
            sb.append(" order by ").append(order);
        }
        // No bind arguments are used because every value is already in the string. The caller owns
        // the returned Cursor and must close it.
        Cursor cursor = db.rawQuery(sb.toString(), null);
        return cursor;
    }

    /**
     * Same shape as the tag query but against medias_js3 and media_tags_users_js3. Here the list
     * is matched against the junction's media_id column, not tag_id.
     */
    public static Cursor queryJs3MediasByUserTagMediaIdList(SQLiteDatabase db, Long timeFrom, Long timeTo, List<String> hitDates,
                                                            String order, List<Long> tagIds) {
        TimeZone tz = TimeZone.getDefault();
        String hours = AppUtils.getHoursOffsetText(tz);
        String minutes = AppUtils.getMinutesOffsetText(tz);
        List<String> dateFuncOptions = new ArrayList<String>();
        dateFuncOptions.add("'unixepoch'");
        if (!TextUtils.isEmpty(hours)) {
            dateFuncOptions.add(hours);
        }
        if (!TextUtils.isEmpty(minutes)) {
            dateFuncOptions.add(minutes);
        }
        String juncTb = "media_tags_users_js3";
        // A null list and an empty list both leave out the tag filter and the join here. The
        // result is then every medias_js3 row that passes the date filters.
        String tmClause = tagIds == null || tagIds.size() == 0 ? "" : " in (" + TextUtils.join(",", tagIds) + ")";
        String dateWhere = null;
        if (timeFrom != null && timeTo != null) {
            dateWhere = "production_date between " + timeFrom + " and " + timeTo;
        } else {
            dateWhere = "";
        }

        final StringBuilder sb = new StringBuilder();
        String groupBy = "";
        final StringBuilder where = new StringBuilder();
        sb.append("select medias_js3.*, strftime('%Y.%m.%d',production_date / 1000, "
                + TextUtils.join(",", dateFuncOptions) + ") as date_source from ");
        sb.append("medias_js3");

        if (!TextUtils.isEmpty(tmClause)) {
            sb.append(" left join ").append(juncTb).append(" on ")
                    .append("medias_js3.server_id").append("=").append(juncTb).append(".media_id");
            where.append(" where ").append(juncTb).append(".media_id").append(tmClause);
            groupBy += groupBy + " group by medias_js3.server_id ";
        }
        if (timeFrom != null && timeTo != null) {
            if (where.length() == 0) {
                where.append(" where ");
            } else {
                where.append(" and ");
            }
            where.append(dateWhere);
        }
        if (hitDates.size() > 0) {
            where.append(where.length() == 0 ? " where " : " and ");
            List<String> hitClauses = new ArrayList<String>();
            for (String hitDate : hitDates) {
                hitClauses.add(ClusterSearch.buildDateCondition("date_source", hitDate));
            }
            where.append("(").append(TextUtils.join(" and ", hitClauses)).append(")");
        }

        sb.append(where).append(groupBy);
        if (!TextUtils.isEmpty(order)) {
            sb.append(" order by ").append(order);
        }
        Cursor cursor = db.rawQuery(sb.toString(), null);
        return cursor;
    }

    /**
     * Filters medias_js3 by media_tags_users_js3.tag_id. Null or empty tagIds turns the tag filter
     * off, and the date and hit-date handling is the same as in the other methods.
     */
    public static Cursor queryJs3MediasByUserTagIdList(SQLiteDatabase db, Long timeFrom, Long timeTo, List<String> hitDates,
                                                            String order, List<Long> tagIds) {
        TimeZone tz = TimeZone.getDefault();
        String hours = AppUtils.getHoursOffsetText(tz);
        String minutes = AppUtils.getMinutesOffsetText(tz);
        List<String> dateFuncOptions = new ArrayList<String>();
        dateFuncOptions.add("'unixepoch'");
        if (!TextUtils.isEmpty(hours)) {
            dateFuncOptions.add(hours);
        }
        if (!TextUtils.isEmpty(minutes)) {
            dateFuncOptions.add(minutes);
        }
        String juncTb = "media_tags_users_js3";
        String tmClause = tagIds == null || tagIds.size() == 0 ? "" : " in (" + TextUtils.join(",", tagIds) + ")";
        String dateWhere = null;
        if (timeFrom != null && timeTo != null) {
            dateWhere = "production_date between " + timeFrom + " and " + timeTo;
        } else {
            dateWhere = "";
        }

        final StringBuilder sb = new StringBuilder();
        String groupBy = "";
        final StringBuilder where = new StringBuilder();
        sb.append("select medias_js3.*, strftime('%Y.%m.%d',production_date / 1000, "
                + TextUtils.join(",", dateFuncOptions) + ") as date_source from ");
        sb.append("medias_js3");

        if (!TextUtils.isEmpty(tmClause)) {
            sb.append(" left join ").append(juncTb).append(" on ")
                    .append("medias_js3.server_id").append("=").append(juncTb).append(".media_id");
            where.append(" where ").append(juncTb).append(".tag_id").append(tmClause);
            // A medium can match several requested tags, so rows are grouped per
            // medias_js3.server_id to return each medium once.
            groupBy += groupBy + " group by medias_js3.server_id ";
        }
        if (timeFrom != null && timeTo != null) {
            if (where.length() == 0) {
                where.append(" where ");
            } else {
                where.append(" and ");
            }
            where.append(dateWhere);
        }
        if (hitDates.size() > 0) {
            where.append(where.length() == 0 ? " where " : " and ");
            List<String> hitClauses = new ArrayList<String>();
            for (String hitDate : hitDates) {
                hitClauses.add(ClusterSearch.buildDateCondition("date_source", hitDate));
            }
            where.append("(").append(TextUtils.join(" and ", hitClauses)).append(")");
        }

        sb.append(where).append(groupBy);
        if (!TextUtils.isEmpty(order)) {
            sb.append(" order by ").append(order);
        }
        Cursor cursor = db.rawQuery(sb.toString(), null);
        return cursor;
    }

    /**
     * Tag filter over medias_manage through media_tags_manage, with tag ids passed as varargs.
     */
    public static Cursor queryMediasByTagIds(SQLiteDatabase db, Long timeFrom, Long timeTo, List<String> hitDates,
                                             String order, Long... tagIds) {
        TimeZone tz = TimeZone.getDefault();
        String hours = AppUtils.getHoursOffsetText(tz);
        String minutes = AppUtils.getMinutesOffsetText(tz);
        List<String> dateFuncOptions = new ArrayList<String>();
        dateFuncOptions.add("'unixepoch'");
        if (!TextUtils.isEmpty(hours)) {
            dateFuncOptions.add(hours);
        }
        if (!TextUtils.isEmpty(minutes)) {
            dateFuncOptions.add(minutes);
        }
        String juncTb = "media_tags_manage";
        // negative ids are skipped
        List<Long> n = new ArrayList<Long>();
        // Only ids of zero or more are kept. For example (-1, 4, 7) becomes [4, 7], which gives
        // the clause " in (4,7)".
        for (int i = 0; i < tagIds.length; i++) {
            if (tagIds[i] >= 0) {
                n.add(tagIds[i]);
            }
        }
        // The joined text is empty exactly when no id survived the filtering. In that case the
        // join and GROUP BY are skipped and only the date filters apply.
        String tmClause = TextUtils.isEmpty(TextUtils.join(",", n)) ? "" : " in (" + TextUtils.join(",", n) + ")";
        String dateWhere = null;
        if (timeFrom != null && timeTo != null) {
            dateWhere = "production_date between " + timeFrom + " and " + timeTo;
        } else {
            dateWhere = "";
        }

        final StringBuilder sb = new StringBuilder();
        String groupBy = "";
        final StringBuilder where = new StringBuilder();
        sb.append("select medias_manage.*, strftime('%Y.%m.%d',production_date / 1000, "
                + TextUtils.join(",", dateFuncOptions) + ") as date_source from ");
        sb.append("medias_manage");

        if (!TextUtils.isEmpty(tmClause)) {
            sb.append(" left join ").append(juncTb).append(" on ")
                    .append("medias_manage.server_id").append("=").append(juncTb).append(".media_id");
            where.append(" where ").append(juncTb).append(".tag_id").append(tmClause);
            groupBy += groupBy + " group by medias_manage.server_id ";
        }
        if (timeFrom != null && timeTo != null) {
            if (where.length() == 0) {
                where.append(" where ");
            } else {
                where.append(" and ");
            }
            where.append(dateWhere);
        }
        if (hitDates.size() > 0) {
            where.append(where.length() == 0 ? " where " : " and ");
            List<String> hitClauses = new ArrayList<String>();
            for (String hitDate : hitDates) {
                hitClauses.add(ClusterSearch.buildDateCondition("date_source", hitDate));
            }
            where.append("(").append(TextUtils.join(" and ", hitClauses)).append(")");
        }

        sb.append(where).append(groupBy);
        if (!TextUtils.isEmpty(order)) {
            sb.append(" order by ").append(order);
        }
        Cursor cursor = db.rawQuery(sb.toString(), null);
        return cursor;
    }

    /**
     * Same as queryMediasByTagIds, but the kept ids are compared with media_tags_manage.media_id.
     * Only media that have at least one media_tags_manage row and whose server_id is listed are
     * selected.
     */
    public static Cursor queryMediasByTagMediaIds(SQLiteDatabase db, Long timeFrom, Long timeTo, List<String> hitDates,
                                             String order, Long... tagIds) {
        TimeZone tz = TimeZone.getDefault();
        String hours = AppUtils.getHoursOffsetText(tz);
        String minutes = AppUtils.getMinutesOffsetText(tz);
        List<String> dateFuncOptions = new ArrayList<String>();
        dateFuncOptions.add("'unixepoch'");
        if (!TextUtils.isEmpty(hours)) {
            dateFuncOptions.add(hours);
        }
        if (!TextUtils.isEmpty(minutes)) {
            dateFuncOptions.add(minutes);
        }
        String juncTb = "media_tags_manage";
        // negative ids are skipped
        List<Long> n = new ArrayList<Long>();
        for (int i = 0; i < tagIds.length; i++) {
            if (tagIds[i] >= 0) {
                n.add(tagIds[i]);
            }
        }
        String tmClause = TextUtils.isEmpty(TextUtils.join(",", n)) ? "" : " in (" + TextUtils.join(",", n) + ")";
        String dateWhere = null;
        if (timeFrom != null && timeTo != null) {
            dateWhere = "production_date between " + timeFrom + " and " + timeTo;
        } else {
            dateWhere = "";
        }

        final StringBuilder sb = new StringBuilder();
        String groupBy = "";
        final StringBuilder where = new StringBuilder();
        sb.append("select medias_manage.*, strftime('%Y.%m.%d',production_date / 1000, "
                + TextUtils.join(",", dateFuncOptions) + ") as date_source from ");
        sb.append("medias_manage");

        // The join to media_tags_manage is kept even though the condition is on media_id. This
        // means a listed medium with no tag rows is dropped by the WHERE.
        if (!TextUtils.isEmpty(tmClause)) {
            sb.append(" left join ").append(juncTb).append(" on ")
                    .append("medias_manage.server_id").append("=").append(juncTb).append(".media_id");
            where.append(" where ").append(juncTb).append(".media_id").append(tmClause);
            groupBy += groupBy + " group by medias_manage.server_id ";
        }
        if (timeFrom != null && timeTo != null) {
            if (where.length() == 0) {
                where.append(" where ");
            } else {
                where.append(" and ");
            }
            where.append(dateWhere);
        }
        if (hitDates.size() > 0) {
            where.append(where.length() == 0 ? " where " : " and ");
            List<String> hitClauses = new ArrayList<String>();
            for (String hitDate : hitDates) {
                hitClauses.add(ClusterSearch.buildDateCondition("date_source", hitDate));
            }
            where.append("(").append(TextUtils.join(" and ", hitClauses)).append(")");
        }

        sb.append(where).append(groupBy);
        if (!TextUtils.isEmpty(order)) {
            sb.append(" order by ").append(order);
        }
        Cursor cursor = db.rawQuery(sb.toString(), null);
        return cursor;
    }


    /**
     * Tag filter for medias_js3 through media_tags_js3. It accepts a null varargs array, which
     * behaves like no ids.
     */
    public static Cursor queryJs3MediasByTagIds(SQLiteDatabase db, Long timeFrom, Long timeTo, List<String> hitDates,
                                             String order, Long... tagIds) {
        TimeZone tz = TimeZone.getDefault();
        String hours = AppUtils.getHoursOffsetText(tz);
        String minutes = AppUtils.getMinutesOffsetText(tz);
        List<String> dateFuncOptions = new ArrayList<String>();
        dateFuncOptions.add("'unixepoch'");
        if (!TextUtils.isEmpty(hours)) {
            dateFuncOptions.add(hours);
        }
        if (!TextUtils.isEmpty(minutes)) {
            dateFuncOptions.add(minutes);
        }
        String juncTb = "media_tags_js3";
        // only positive ids are used
        List<Long> n = new ArrayList<Long>();
        // A null array skips the loop, leaving n empty and the tag filter off.
        if (tagIds != null) {
            for (Long i : tagIds) {
                // Here zero is dropped as well as negatives. For example (0, 4) keeps only [4],
                // which gives " in (4)".
                if (i > 0) {
                    n.add(i);
                }
            }
        }
        String tmClause = TextUtils.isEmpty(TextUtils.join(",", n)) ? "" : " in (" + TextUtils.join(",", n) + ")";
        String dateWhere = null;
        if (timeFrom != null && timeTo != null) {
            dateWhere = "production_date between " + timeFrom + " and " + timeTo;
        } else {
            dateWhere = "";
        }

        final StringBuilder sb = new StringBuilder();
        String groupBy = "";
        final StringBuilder where = new StringBuilder();
        sb.append("select medias_js3.*, strftime('%Y.%m.%d',production_date / 1000, "
                + TextUtils.join(",", dateFuncOptions) + ") as date_source from ");
        sb.append("medias_js3");

        if (!TextUtils.isEmpty(tmClause)) {
            sb.append(" left join ").append(juncTb).append(" on ")
                    .append("medias_js3.server_id").append("=").append(juncTb).append(".media_id");
            where.append(" where ").append(juncTb).append(".tag_id").append(tmClause);
            groupBy += groupBy + " group by medias_js3.server_id ";
        }
        if (timeFrom != null && timeTo != null) {
            if (where.length() == 0) {
                where.append(" where ");
            } else {
                where.append(" and ");
            }
            where.append(dateWhere);
        }
        if (hitDates.size() > 0) {
            where.append(where.length() == 0 ? " where " : " and ");
            List<String> hitClauses = new ArrayList<String>();
            for (String hitDate : hitDates) {
                hitClauses.add(ClusterSearch.buildDateCondition("date_source", hitDate));
            }
            where.append("(").append(TextUtils.join(" and ", hitClauses)).append(")");
        }

        sb.append(where).append(groupBy);
        if (!TextUtils.isEmpty(order)) {
            sb.append(" order by ").append(order);
        }
        Cursor cursor = db.rawQuery(sb.toString(), null);
        return cursor;
    }

    /**
     * media_tags_js3 is written inline rather than through a local. The filter compares the kept
     * positive ids with media_tags_js3.media_id.
     */
    public static Cursor queryJs3MediasByTagMediaIds(SQLiteDatabase db, Long timeFrom, Long timeTo, List<String> hitDates,
                                                  String order, Long... tagIds) {
        TimeZone tz = TimeZone.getDefault();
        String hours = AppUtils.getHoursOffsetText(tz);
        String minutes = AppUtils.getMinutesOffsetText(tz);
        List<String> dateFuncOptions = new ArrayList<String>();
        dateFuncOptions.add("'unixepoch'");
        if (!TextUtils.isEmpty(hours)) {
            dateFuncOptions.add(hours);
        }
        if (!TextUtils.isEmpty(minutes)) {
            dateFuncOptions.add(minutes);
        }
        // only positive ids are used
        List<Long> n = new ArrayList<Long>();
        if (tagIds != null) {
            for (Long i : tagIds) {
                if (i > 0) {
                    n.add(i);
                }
            }
        }
        String tmClause = TextUtils.isEmpty(TextUtils.join(",", n)) ? "" : " in (" + TextUtils.join(",", n) + ")";
        String dateWhere = null;
        if (timeFrom != null && timeTo != null) {
            dateWhere = "production_date between " + timeFrom + " and " + timeTo;
        } else {
            dateWhere = "";
        }

        final StringBuilder sb = new StringBuilder();
        String groupBy = "";
        final StringBuilder where = new StringBuilder();
        sb.append("select medias_js3.*, strftime('%Y.%m.%d',production_date / 1000, "
                + TextUtils.join(",", dateFuncOptions) + ") as date_source from ");
        sb.append("medias_js3");

        // The join and GROUP BY appear only when at least one positive id remains. Otherwise every
        // medias_js3 row passing the date filters is returned.
        if (!TextUtils.isEmpty(tmClause)) {
            sb.append(" left join ").append("media_tags_js3").append(" on ")
                    .append("medias_js3.server_id").append("=").append("media_tags_js3.media_id");
            where.append(" where ").append("media_tags_js3.media_id").append(tmClause);
            groupBy += groupBy + " group by medias_js3.server_id ";
        }
        if (timeFrom != null && timeTo != null) {
            if (where.length() == 0) {
                where.append(" where ");
            } else {
                where.append(" and ");
            }
            where.append(dateWhere);
        }
        if (hitDates.size() > 0) {
            where.append(where.length() == 0 ? " where " : " and ");
            List<String> hitClauses = new ArrayList<String>();
            for (String hitDate : hitDates) {
                hitClauses.add(ClusterSearch.buildDateCondition("date_source", hitDate));
            }
            where.append("(").append(TextUtils.join(" and ", hitClauses)).append(")");
        }

        sb.append(where).append(groupBy);
        if (!TextUtils.isEmpty(order)) {
            sb.append(" order by ").append(order);
        }
        Cursor cursor = db.rawQuery(sb.toString(), null);
        return cursor;
    }
    
    /**
     * Finds the files linked to a person name in face-recognition tables, then loads their rows
     * from the media table chosen by storageType. The added date column is named month here
     * instead of date_source.
     */
    public static Cursor queryMediasByPersonName (SQLiteDatabase db, Long timeFrom, Long timeTo, int storageType, String order, String personName) {
        TimeZone tz = TimeZone.getDefault();
        String hours = AppUtils.getHoursOffsetText(tz);
        String minutes = AppUtils.getMinutesOffsetText(tz);
        List<String> dateFuncOptions = new ArrayList<String>();
        dateFuncOptions.add("'unixepoch'");
        if (!TextUtils.isEmpty(hours)) {
            dateFuncOptions.add(hours);
        }
        if (!TextUtils.isEmpty(minutes)) {
            dateFuncOptions.add(minutes);
        }
        String dateWhere = null;
        if (timeFrom != null && timeTo != null) {
            dateWhere = "production_date between " + timeFrom + " and " + timeTo;
        } else {
            dateWhere = "";
        }

        final StringBuilder sb = new StringBuilder();
        String groupBy = "";
        final StringBuilder where = new StringBuilder();
        // GROUP BY is always added because a file can reach the result through either branch of
        // the union or through several face rows.
        groupBy += groupBy + " group by media.server_id ";

        if (timeFrom != null && timeTo != null) {
            if (where.length() == 0) {
                where.append(" where ");
            } else {
                where.append(" and ");
            }
            where.append(dateWhere);
        }

        // storage type 2 reads the JS3 media table
        String mediaTb = (storageType == 2) ? "medias_js3" : "medias_manage";

        // Columns are qualified with the media alias because the query also reads from the
        // tmp_files subquery. month is formatted the same way as date_source in the other methods.
        final String[] cols = {"media.*",
                "strftime('%Y.%m.%d',media.production_date / 1000, "
                        + TextUtils.join(",", dateFuncOptions)
                        + ") as month"};

        sb.append("select ");
        sb.append("  ").append(TextUtils.join(",", cols)).append(" ");
        sb.append("from ");
        // The subquery unions file_ids stored directly on face_group_people with file_ids from
        // reco_face_result linked through the face group. Both branches are filtered by
        // storageType and by person name. UNION removes duplicate file_ids between the branches.
        sb.append("  ").append("(select file_id from user_people up left join face_group_people fg on up.server_id=fg.user_people_id where fg.storage_type=").append(storageType).append(" and up.people_name=").append("?").append(" ")
          .append("   union ")
          .append("   select rf.file_id from user_people up left join face_group_people fg on up.server_id=fg.user_people_id left join reco_face_result rf on fg.server_id=rf.face_group_people_id where fg.storage_type=").append(storageType).append(" and up.people_name=").append("?").append(") tmp_files ")
          .append("    left join ").append(mediaTb).append(" media on tmp_files.file_id=media.server_id ");

        sb.append(where).append(groupBy);
        if (!TextUtils.isEmpty(order)) {
            sb.append(" order by ").append(order);
        }
        
        // personName is bound twice, once for each "?" in the two union branches, in the order
        // they appear. storageType is written into the SQL text instead.
        Cursor cursor = db.rawQuery(sb.toString(), new String[]{personName, personName});
        return cursor;
    }

    /**
     * Loads the media rows whose server_id appears in reco_face_result for one face group of the
     * given storage type. The added formatted date column is named month.
     */
    public static Cursor queryMediasByFaceGroup(SQLiteDatabase db, Long timeFrom, Long timeTo, int storageType, String order, long group) {
        TimeZone tz = TimeZone.getDefault();
        String hours = AppUtils.getHoursOffsetText(tz);
        String minutes = AppUtils.getMinutesOffsetText(tz);
        List<String> dateFuncOptions = new ArrayList<String>();
        dateFuncOptions.add("'unixepoch'");
        if (!TextUtils.isEmpty(hours)) {
            dateFuncOptions.add(hours);
        }
        if (!TextUtils.isEmpty(minutes)) {
            dateFuncOptions.add(minutes);
        }

        final StringBuilder sb = new StringBuilder();
        // The WHERE starts with the face-group condition, so it is never empty. Its two
        // placeholders take storageType and the group id, in that order.
        final StringBuilder where = new StringBuilder(
                "where server_id in (select reco.file_id from reco_face_result reco inner join face_group_people face on reco.face_group_people_id=face.server_id where face.storage_type=? and face.server_id=?)");
        String dateWhere = null;
        if (timeFrom != null && timeTo != null) {
            dateWhere = "production_date between " + timeFrom + " and " + timeTo;
        } else {
            dateWhere = "";
        }

        // The WHERE already holds a condition, so the date range is always joined with " and ",
        // unlike the where-builders in the other methods.
        if (timeFrom != null && timeTo != null) {
            where.append(" and ");
            where.append(dateWhere);
        }

        // storage type 2 reads the JS3 media table
        String mediaTb = (storageType == 2) ? "medias_js3" : "medias_manage";

        // "*" and the month expression read the single media table directly, so no alias is needed
        // here.
        final String[] cols = {"*",
                "strftime('%Y.%m.%d',production_date / 1000, "
                        + TextUtils.join(",", dateFuncOptions)
                        + ") as month"};

        sb.append("select ");
        sb.append("  ").append(TextUtils.join(",", cols)).append(" ");
        sb.append("from ");
        sb.append("  ").append(mediaTb).append(" ");
        sb.append(where);
        // The IN subquery already yields each media row once. GROUP BY server_id keeps the result
        // one row per medium, matching the other queries.
        sb.append(" group by server_id ");

        if (!TextUtils.isEmpty(order)) {
            sb.append(" order by ").append(order);
        }
        
        // Both values are passed as strings, in the order of the placeholders: storage type first,
        // then face group id.
        Cursor cursor = db.rawQuery(sb.toString(), new String[]{Integer.toString(storageType), Long.toString(group)});
        return cursor;
    }
}
