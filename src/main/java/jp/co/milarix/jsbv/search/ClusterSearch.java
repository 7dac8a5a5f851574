/*
 * Searches the local SQLite database for clusters that match a query (tags, places, user tags,
 * face groups and past search words) and picks random popular clusters for display. searchClusters
 * splits the query into date terms and text keywords, builds SQL with the build*Query helpers, and
 * turns cursor rows into MergedCluster objects. It folds those objects by name through putOrMerge
 * and then ranks them with JsbvClient count calls. The pickRandom* methods run one grouped query
 * per table set, limited to media produced in the last 365 days, rank the merged results and
 * choose randomly among the top few. The instance holds only the context, a mode value and the
 * lowercased country setting read at construction.
 */
package jp.co.milarix.jsbv.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.database2.SearchDao;
import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.MergedCluster;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.helper.AppUtils;

public class ClusterSearch {

    /**
     * Accepts a bare number of one, two or exactly four digits, in ASCII or full-width digits, so
     * "123" counts as text rather than a date term. extractTextKeywords, extractDateKeywords and
     * buildDateCondition all test against it, so changing it moves words between the text and date
     * paths.
     */
    private static final Pattern numberPattern = Pattern
            .compile("^([0-9０-９]{1,2}|[0-9０-９]{4})$");
    /**
     * Accepts digit runs followed by the year, month and day unit characters held in dateUnits:
     * year-month-day, year-month, month-day, or a single year, month or day. It is only used with
     * matches(), so each alternative must cover the whole word. Digit counts are not limited here;
     * the stricter patterns in buildDateCondition decide whether a usable condition comes out.
     */
    private static final Pattern datePattern = Pattern
            .compile("\\A\\d+\u5e74\\d+\u6708\\d+\u65e5\\Z|"
                    + "\\A\\d+\u5e74\\d+\u6708\\Z|\\A\\d+\u6708\\d+\u65e5\\Z|"
                    + "\\A\\d+\u5e74|\\A\\d+\u65e5\\Z|\\A\\d+\u6708\\Z");
    /**
     * Index 0 is the year unit, 1 the month unit and 2 the day unit. buildDateCondition checks
     * where each one sits in a word to decide which date parts to filter on.
     */
    private static final String[] dateUnits = new String[] { "\u5e74", "\u6708", "\u65e5" };

    private Context context;
    /**
     * Mode value given to clusters this class builds itself (search-stat entries and the fallback
     * in findLastSearchedCluster) and passed to the JsbvClient counts for them.
     */
    private int type;
    /**
     * Lowercase country code read from the general_setting preferences, defaulting to jp; it is
     * handed to updateDisplayCountry for place clusters.
     */
    private String country;

    /**
     * Reads the country setting only once, so later changes to general_setting are not seen by
     * this instance.
     */
    public ClusterSearch(Context context, int type) {
        this.context = context;
        this.type = type;
        SharedPreferences generalSetting = context.getSharedPreferences(
                "general_setting", Context.MODE_PRIVATE);
        // Locale.ENGLISH makes the lowercasing independent of the device locale, so the code
        // compares the same way on every device.
        country = generalSetting.getString("country_setting", "jp").toLowerCase(
                Locale.ENGLISH);
    }

    /**
     * 指定語句のクラスタを検索する。
     */
    public List<MergedCluster> searchClusters(String word,
                                              boolean matchWholeQuery, boolean matchWholeQueryForMedia, boolean searchJs) {
        // retval collects every accepted entry in discovery order and is what the caller receives.
        // clusters is a separate map keyed by name, used only to merge ids and to rank. The same
        // name can therefore appear several times in retval, and rank is computed only for the
        // object stored in the map under that name. A null or empty word returns an empty list
        // without opening the database.
        List<MergedCluster> retval = new ArrayList<MergedCluster>();

        if (TextUtils.isEmpty(word)) {
            return retval;
        }

        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        HashMap<String, MergedCluster> clusters = new HashMap<String, MergedCluster>();
        // 1 selects the manage tables and 2 the js3 tables in the query builders, where any value
        // other than 1 means js3. The same value is also passed as the third argument of
        // fromCursor2 and fromPeopleCursor.
        int[] tableTypes = { 1, 2 };

        // キーワードを日付と本文とに分離する。
        List<String> dateConditions = extractDateKeywords(word);
        // Each word ends up in at most one list. Dates keep only forms that yield a non-empty
        // condition, and text keeps every word that matches neither pattern. Example: "Tokyo 2015
        // 12" gives keywords [Tokyo] and dates [2015, 12].
        List<String> keywords = extractTextKeywords(word);
        List<String> monadKeywords = new ArrayList<String>();
        
        // Quoted keywords are joined into ".*k1.*k2.*", which matches a field only if it contains
        // every keyword in the given order. With no keywords the pattern becomes ".*.*" and
        // matches any text. Quoting makes regex characters in user input match literally.
        if(keywords!=null && keywords.size()>0){
        	for(String str:keywords){
        		monadKeywords.add(Pattern.quote(str));
        	}
        }
        //全指定検索用の正規表記
        Pattern monadKeywordsPattern = Pattern.compile(".*"+TextUtils.join(".*", monadKeywords)+".*");

        // クラスタ名でフィルタする場合
        if (keywords.size() > 0 || (!matchWholeQueryForMedia) && keywords.size() == 0 && dateConditions.size() > 0) {
            // This phase runs when there are text keywords, or when the query holds only date
            // terms and matchWholeQueryForMedia is false, because && binds tighter than ||. Each
            // table set gets its own query from buildClusterQuery, which returns one row per
            // joined media, so one cluster can appear on several rows.
            for (int tableType : tableTypes) {
                Pair<String, List<String>> subquery = buildClusterQuery(keywords,
                        dateConditions, tableType);
                String subsql = subquery.first;
                List<String> subargs = subquery.second;

                Cursor cursor = db.rawQuery(subsql,
                        subargs.toArray(new String[subargs.size()]));
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        MergedCluster newCluster = MergedCluster.fromCursor2(context, cursor, tableType);
                        // When the cursor has a media_server_id column, the id of that row's media
                        // is stored in lastUpdated.
                        if(cursor.getColumnIndex("media_server_id")>=0){
                            newCluster.lastUpdated = cursor.getLong(cursor.getColumnIndex("media_server_id"));
                        }
                        // Place clusters (clusterType 1) get their display country adjusted. Other
                        // clusters named "other" are dropped whenever text keywords are present,
                        // but are kept for date-only searches.
                        if (newCluster.clusterType == 1) {
                            newCluster.updateDisplayCountry(country);
                        } else {
                            if (TextUtils.equals(newCluster.getClusterName(), "other")
                                    && keywords.size() > 0) {
                                continue;
                            }
                        }
                        newCluster.addKeywords(dateConditions);
                        
                        // matchKeywords only decides how many passes the field checks make and
                        // whether they filter. A null or empty entry accepts every non-empty
                        // field, while any other entry defers to monadKeywordsPattern, which tests
                        // all keywords at once. With matchWholeQueryForMedia, one pass is made
                        // using only the first keyword. Otherwise there is one pass per keyword,
                        // or a single unfiltered pass for a date-only query.
                        List<String> matchKeywords = new ArrayList<String>();
                        if(matchWholeQueryForMedia && keywords.size()>0){
                        	matchKeywords.add(keywords.get(0));
                        }else{
                        	matchKeywords = new ArrayList<String>(keywords);
                        	if(!matchWholeQueryForMedia && matchKeywords.size()==0){
                            	matchKeywords.add(null);
                            }                        	
                        }
                        
                        // Each pass adds its own entries to retval, so with two keywords a
                        // matching field contributes two entries. putOrMerge keeps only the first
                        // object for each name in the map.
                        for(String keyword: matchKeywords){
	                        // Six fields are checked in turn: tagResult, estimationTarget,
	                        // eventTitle, adminArea1, adminArea2 and recoResultPoi. Each non-empty
	                        // field that passes becomes a separate entry named after that field's
	                        // text with count 2, so one row can yield up to six entries per pass.
	                        if (!TextUtils.isEmpty(newCluster.tagResult)
	                                        && (TextUtils.isEmpty(keyword) || monadKeywordsPattern.matcher(newCluster.tagResult).matches())) {
	                            // The renaming is done on the copyOf result, not on newCluster,
	                            // because the remaining checks still read newCluster's fields.
	                            MergedCluster safeRefCopy = MergedCluster.copyOf(newCluster);
	                            safeRefCopy.clusterName = safeRefCopy.tagResult;
	                            safeRefCopy.count = 2;
	                            putOrMerge(clusters, safeRefCopy);
	                            retval.add(safeRefCopy);
	                        }
	                        if (!TextUtils.isEmpty(newCluster.estimationTarget) && (TextUtils.isEmpty(keyword) || monadKeywordsPattern.matcher(newCluster.estimationTarget).matches())) {
	                            MergedCluster safeRefCopy = MergedCluster.copyOf(newCluster);
	                            safeRefCopy.clusterName = safeRefCopy.estimationTarget;
	                            safeRefCopy.count = 2;
	                            putOrMerge(clusters, safeRefCopy);
	                            retval.add(safeRefCopy);
	                        }
	                        if (!TextUtils.isEmpty(newCluster.eventTitle) && (TextUtils.isEmpty(keyword) || monadKeywordsPattern.matcher(newCluster.eventTitle).matches())) {
	                            MergedCluster safeRefCopy = MergedCluster.copyOf(newCluster);
	                            safeRefCopy.clusterName = safeRefCopy.eventTitle;
	                            safeRefCopy.count = 2;
	                            putOrMerge(clusters, safeRefCopy);
	                            retval.add(safeRefCopy);
	                        }
	                        if (!TextUtils.isEmpty(newCluster.adminArea1) && (TextUtils.isEmpty(keyword) || monadKeywordsPattern.matcher(newCluster.adminArea1).matches())) {
	                            MergedCluster safeRefCopy = MergedCluster.copyOf(newCluster);
	                            safeRefCopy.clusterName = safeRefCopy.adminArea1;
	                            safeRefCopy.count = 2;
	                            putOrMerge(clusters, safeRefCopy);
	                            retval.add(safeRefCopy);
	                        }
	                        if (!TextUtils.isEmpty(newCluster.adminArea2) && (TextUtils.isEmpty(keyword) || monadKeywordsPattern.matcher(newCluster.adminArea2).matches())) {
	                            MergedCluster safeRefCopy = MergedCluster.copyOf(newCluster);
	                            safeRefCopy.clusterName = safeRefCopy.adminArea2;
	                            safeRefCopy.count = 2;
	                            putOrMerge(clusters, safeRefCopy);
	                            retval.add(safeRefCopy);
	                        }
	                        if (!TextUtils.isEmpty(newCluster.recoResultPoi) && (TextUtils.isEmpty(keyword) || monadKeywordsPattern.matcher(newCluster.recoResultPoi).matches())) {
	                            MergedCluster safeRefCopy = MergedCluster.copyOf(newCluster);
	                            safeRefCopy.clusterName = safeRefCopy.recoResultPoi;
	                            safeRefCopy.count = 2;
	                            putOrMerge(clusters, safeRefCopy);
	                            retval.add(safeRefCopy);
	                        }
                        }
                    }
                    cursor.close();
                }
            }
        }

        // キーワードでユーザータグや顔グループを検索する
        List<String> keywords2 = extractTextKeywords(word);
        // User tags and face groups are searched only when there are text keywords, so a date-only
        // query skips this phase. The SQL here already filters by name, so no field regex is
        // applied to these rows.
        if (keywords2.size() > 0) {
            // TYPE_MANAGEとTYPE_JS3
            for (int tableType : tableTypes) {
                if (matchWholeQueryForMedia) {
                    // With matchWholeQueryForMedia only the first keyword is kept. Repeating
                    // subList(0, 1) on later iterations leaves the same one-element list.
                    keywords2 = keywords2.subList(0, 1);
                }

                // キーワードによるユーザータグフィルタ
                Pair<String, List<String>> subquery = buildUserClusterQuery(keywords2,
                        tableType);
                String subsql = subquery.first;
                List<String> subargs = subquery.second;

                Cursor cursor = db.rawQuery(subsql,
                        subargs.toArray(new String[subargs.size()]));
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // fromCursorMinimal receives 1 here for both table sets, while the
                        // face-group path below passes tableType.
                        MergedCluster newCluster = MergedCluster.fromCursorMinimal(context, cursor, 1);
                        if(cursor.getColumnIndex("media_server_id")>=0){
                            newCluster.lastUpdated = cursor.getLong(cursor.getColumnIndex("media_server_id"));
                        }
                        // The dates are extracted again from the original word, which gives the
                        // same terms as dateConditions because the same method runs on the same
                        // input.
                        newCluster.addKeywords(extractDateKeywords(word));

                        newCluster.count = 2;
                        putOrMerge(clusters, newCluster);
                        retval.add(newCluster);
                    }
                    cursor.close();
                }
            }

            // Face groups are searched after user tags, so when names clash the earlier
            // cluster-table entry or user tag keeps the map slot and the face group only adds its
            // ids.
            for (int tableType : tableTypes) {
                if (matchWholeQueryForMedia) {
                    keywords2 = keywords2.subList(0, 1);
                }

                // キーワードによる顔アルバムフィルタ
                Pair<String, List<String>> subquery = buildFaceGroupQuery(keywords2,
                        tableType);
                String subsql = subquery.first;
                List<String> subargs = subquery.second;

                Cursor cursor = db.rawQuery(subsql,
                        subargs.toArray(new String[subargs.size()]));
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // fromPeopleCursor reads the face-group columns (fg.* and people_name).
                        // The entry used from here on is the copyOf result.
                        MergedCluster newCluster2 = MergedCluster.fromPeopleCursor(context, cursor, tableType);
                        MergedCluster newCluster = MergedCluster.copyOf(newCluster2);
                        if(cursor.getColumnIndex("media_server_id")>=0){
                            newCluster.lastUpdated = cursor.getLong(cursor.getColumnIndex("media_server_id"));
                        }
                        newCluster.addKeywords(extractDateKeywords(word));

                        newCluster.count = 2;
                        putOrMerge(clusters, newCluster);
                        // Face groups whose name starts with "#000" still go through putOrMerge,
                        // so they can lend ids to a same-named entry and get ranked, but they are
                        // not returned to the caller. An entry with a null name is returned.
                        if(newCluster.clusterName==null || !newCluster.clusterName.startsWith("#000")){
                            retval.add(newCluster);
                        }
                    }
                    cursor.close();
                }
            }
        }

        // Past search words from search_stats become suggestion entries. This is the only path
        // that recurses, and the recursive call passes searchJs false, so the recursion goes only
        // one level deep.
        if(searchJs){
	        List<String> keywords3 = extractTextKeywords(word);
	        if (keywords3.size() > 0) {
	            if (matchWholeQueryForMedia) {
	                keywords3 = keywords3.subList(0, 1);
	            }
	
	            Pair<String, List<String>> subquery = buildSearchStatsQuery(keywords3);
	            String subsql = subquery.first;
	            List<String> subargs = subquery.second;
	
	            Cursor cursor = db.rawQuery(subsql,
	                    subargs.toArray(new String[subargs.size()]));
	            if (cursor != null) {
	                int outputRank = 0;
	                while (cursor.moveToNext()) {
	                    MergedCluster newCluster = new MergedCluster();
	                    // serverId -1 marks an entry built here. The positive-id filters below and
	                    // in the final ranking loop skip it, so only ids gathered from matched
	                    // clusters are counted.
	                    newCluster.serverId = -1;
	                    newCluster.clusterName = cursor.getString(cursor
	                            .getColumnIndex("search_word"));
	                    newCluster.mode = type;
	                    newCluster.addKeywords(dateConditions);
	
	                    // Runs the search again on the stored word with every flag false to
	                    // collect the clusters it matches. Their serverIds go to relatedIds and
	                    // their alternateServerIds to excludedIds, each without duplicates. That
	                    // inner call also runs its own ranking queries on its own entries.
	                    List<MergedCluster> matchedClusters = searchClusters(
	                            newCluster.clusterName, false, false, false);
	                    for (MergedCluster matchedCluster : matchedClusters) {
	                        if (!newCluster.relatedIds.contains(matchedCluster.serverId)) {
	                            newCluster.relatedIds.add(matchedCluster.serverId);
	                        }
	                        if (!newCluster.excludedIds.contains(matchedCluster.alternateServerId)) {
	                            newCluster.excludedIds.add(matchedCluster.alternateServerId);
	                        }
	                    }
	
	                    // The positive ids only decide whether the media count runs. When none are
	                    // positive, rank is not set here before the tag-user count is added.
	                    List<Long> availableRelatedIds = new ArrayList<Long>();
	                    for (Long relatedId : newCluster.relatedIds) {
	                        if (relatedId > 0) {
	                            availableRelatedIds.add(relatedId);
	                        }
	                    }
	                    if (availableRelatedIds.size() > 0) {
	                        newCluster.rank = JsbvClient
	                                .countMediaBySources(
	                                        context,
	                                        type,
	                                        newCluster.getKeywords(),
	                                        newCluster.relatedIds.toArray(new Long[newCluster.relatedIds
	                                                .size()]));
	                    }
	                    if (newCluster.alternateServerId != null) {
	                        newCluster.rank += JsbvClient.countTagUsersJs3(context, type,
	                                newCluster.alternateServerId);
	                    }
	
	                    // count 1 marks these entries apart from the count-2 entries found in the
	                    // other phases. outputRank is incremented before the check, so the third
	                    // row stops the loop before it is stored and at most two search words are
	                    // returned. The third row's recursive search and count queries have
	                    // already run by then.
	                    newCluster.count = 1;
	                    if (++outputRank > 2) {
	                        // 最大2件表示
	                        break;
	                    }
	
	                    putOrMerge(clusters, newCluster);
	                    retval.add(newCluster);
	                }
	                cursor.close();
	            }
	        }
        }

        // Ranks each name-keyed representative using its own serverId plus the ids merged into it,
        // keeping only positive ones. Example: serverId 5 with relatedIds [-1, 9] gives [5, 9].
        for (Map.Entry<String, MergedCluster> entry : clusters.entrySet()) {
            MergedCluster cluster = entry.getValue();
            List<Long> relatedIds = new ArrayList<Long>();
            relatedIds.add(cluster.serverId);
            relatedIds.addAll(cluster.relatedIds);

            List<Long> availableRelatedIds = new ArrayList<Long>();
            for (Long relatedId : relatedIds) {
                if (relatedId > 0) {
                    availableRelatedIds.add(relatedId);
                }
            }

            // clusterType 4 entries add a count of clusters with the same name to their rank. For
            // other entries, modes 1 and 2 replace rank with a media count over the positive ids,
            // filtered by the date terms, and mode 4 uses the user home count. Any other mode
            // leaves rank untouched.
            if (cluster.clusterType == 4) {
                cluster.rank += JsbvClient.countClusterByName(context, cluster.mode,
                        cluster.clusterName);
            } else if (availableRelatedIds.size() > 0) {
                switch (cluster.mode) {
                    case 1:
                    case 2:
                        cluster.rank = JsbvClient
                                .countMediaBySources(
                                        context,
                                        cluster.mode,
                                        dateConditions,
                                        availableRelatedIds
                                                .toArray(new Long[availableRelatedIds.size()]));
                        break;

                    case 4:
                        cluster.rank = JsbvClient.countUserHomes(context);
                        break;
                }

            }
            // Users of the alternate tag are added on top: the manage count for clusterType 1 and
            // the js3 count otherwise.
            if (cluster.alternateServerId != null) {
                if(cluster.clusterType==1){
                    cluster.rank += JsbvClient.countTagUsersManage(context, cluster.mode,
                            cluster.alternateServerId);
                }else{
                    cluster.rank += JsbvClient.countTagUsersJs3(context, cluster.mode,
                            cluster.alternateServerId);
                }
            }
        }

        // Map objects also placed in retval carry their new ranks there. The list itself is
        // returned unsorted, in discovery order.
        return retval;
    }

    /**
     * Picks one of the five highest-ranked tag clusters (cluster_type or type 2) with media
     * produced in the last 365 days, across the manage, js3 and both user-tag table sets. Returns
     * null when nothing qualifies.
     */
    public MergedCluster pickRandomCluster() {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        // 365 days in milliseconds is 31,536,000,000. production_date is compared against this
        // value directly, in the same millisecond units as System.currentTimeMillis.
        long fromDate = System.currentTimeMillis() - (1000l * 60 * 60 * 24 * 365);
        HashMap<String, MergedCluster> clusters = new HashMap<String, MergedCluster>();

        final int TABLE_TYPE_COUNT = 4;
        // Sets 0 and 1 are the cluster tables keyed by tag_result. Sets 2 and 3 share
        // clusters_users but join the manage or js3 tag and media tables, and are keyed by name.
        for (int tableType = 0; tableType < TABLE_TYPE_COUNT; tableType++) {
            String clustersTable = null;
            String mediaTagsTable = null;
            String mediasTable = null;
            String subquery = null;
            switch (tableType) {
                case 0: // TYPE_MANAGE
                    clustersTable = "clusters_manage";
                    mediaTagsTable = "media_tags_manage";
                    mediasTable = "medias_manage";
                    break;

                case 1: // TYPE_JS3
                    clustersTable = "clusters_js3";
                    mediaTagsTable = "media_tags_js3";
                    mediasTable = "medias_js3";
                    break;

                case 2: // TYPE_USERS
                    clustersTable = "clusters_users";
                    mediaTagsTable = "media_tags_users_manage";
                    mediasTable = "medias_manage";
                    break;

                case 3: // TYPE_USERS (JS3)
                    clustersTable = "clusters_users";
                    mediaTagsTable = "media_tags_users_js3";
                    mediasTable = "medias_js3";
                    break;

                default:
                    continue;
            }

            // The inner query groups qualifying clusters by name, and the outer join returns every
            // cluster row that shares a qualifying name. The name is exposed under the alias name
            // for every table kind. Because the where clause tests production_date, rows without
            // media are dropped, so the left joins act as inner joins.
            StringBuilder queryBuilder = new StringBuilder();
            if (tableType < 2) {
                queryBuilder.append("select %%CLUSTERS_TABLE%%.*, %%CLUSTERS_TABLE%%.tag_result name ");
            } else {
                queryBuilder.append("select %%CLUSTERS_TABLE%%.*, %%CLUSTERS_TABLE%%.name ");
            }
            queryBuilder.append("from ");
            queryBuilder.append("  %%CLUSTERS_TABLE%% ");
            queryBuilder.append("    inner join ( ");
            queryBuilder.append("    select ");
            if (tableType < 2) {
                queryBuilder.append("      cluster.tag_result ");
            } else {
                queryBuilder.append("      cluster.name as tag_result ");
            }
            queryBuilder.append("    from ");
            queryBuilder.append("      %%CLUSTERS_TABLE%% cluster ");
            queryBuilder.append("        left join %%MEDIA_TAGS_TABLE%% mediatags on cluster.server_id=mediatags.tag_id ");
            queryBuilder.append("    \tleft join %%MEDIAS_TABLE%% media on mediatags.media_id=media.server_id ");
            queryBuilder.append("    where ");
            queryBuilder.append("      production_date > %%FROM_DATE%% ");
            if (tableType < 2) {
                queryBuilder.append("      and cluster.cluster_type=2 ");
                // 'other' names are excluded. The is null branch keeps rows with a null name,
                // which the != test alone would drop.
                queryBuilder.append("      and (tag_result!='other' or tag_result is null) ");
                queryBuilder.append("    group by ");
                queryBuilder.append("      cluster.tag_result ");
            } else {
                queryBuilder.append("      and cluster.type=2 ");
                queryBuilder.append("      and (name!='other' or name is null) ");
                queryBuilder.append("    group by ");
                queryBuilder.append("      cluster.name ");
            }
            queryBuilder.append("    order by ");
            queryBuilder.append("      count(mediatags.media_id) desc ");
            queryBuilder.append("    ");
            queryBuilder.append("      ");
            if (tableType < 2) {
                queryBuilder
                        .append("  ) as counted on %%CLUSTERS_TABLE%%.tag_result=counted.tag_result");
            } else {
                queryBuilder
                        .append("  ) as counted on %%CLUSTERS_TABLE%%.name=counted.tag_result");
            }

            subquery = queryBuilder.toString();
            // replaceAll is used for the table placeholder because it appears several times, while
            // the other placeholders appear once. The table names contain no $ or backslash, so
            // they are inserted literally.
            subquery = subquery.replaceAll("%%CLUSTERS_TABLE%%", clustersTable);
            subquery = subquery.replaceFirst("%%MEDIA_TAGS_TABLE%%", mediaTagsTable);
            subquery = subquery.replaceFirst("%%MEDIAS_TABLE%%", mediasTable);
            subquery = subquery.replaceFirst("%%FROM_DATE%%", Long.toString(fromDate));

            Cursor cursor = db.rawQuery(subquery, null);
            if (cursor != null) {
                // Sets 0 and 2 read manage tables and give mode 1; sets 1 and 3 read js3 tables
                // and give mode 2.
                int mode = 2;
                if (tableType == 0 || tableType == 2) {
                    mode = 1;
                }
                while (cursor.moveToNext()) {
                    // Rows from clusters_manage and clusters_js3 go through fromCursor2, and
                    // user-tag rows through fromCursorMinimal. Both are merged by name, so a tag
                    // present in several sets keeps the first object and gathers the serverIds of
                    // the others.
                    if (tableType < 2) {
                        MergedCluster newCluster = MergedCluster.fromCursor2(context, cursor, mode);
                        putOrMerge(clusters, newCluster);
                    } else {
                        MergedCluster newCluster = MergedCluster.fromCursorMinimal(context, cursor,
                                mode);
                        putOrMerge(clusters, newCluster);
                    }

                }
                cursor.close();
            }
        }

        List<MergedCluster> clusterList = new ArrayList<MergedCluster>();
        for (Map.Entry<String, MergedCluster> entry : clusters.entrySet()) {
            MergedCluster cluster = entry.getValue();

            List<Long> relatedIds = new ArrayList<Long>();
            relatedIds.add(cluster.serverId);
            relatedIds.addAll(cluster.relatedIds);

            // Rank is the number of media since fromDate across the cluster's own and merged ids,
            // which are not filtered for positivity here. The js3 tag-user count is added when an
            // alternate id exists.
            cluster.rank = JsbvClient.countMediaByDate(context, cluster.mode, fromDate,
                    relatedIds.toArray(new Long[relatedIds.size()]));
            if (cluster.alternateServerId != null) {
                cluster.rank += JsbvClient.countTagUsersJs3(context, cluster.mode,
                        cluster.alternateServerId);
            }
            clusterList.add(cluster);
        }

        // Sorts by rank in descending order: a positive difference puts rhs first.
        Collections.sort(clusterList, new Comparator<MergedCluster>() {
            @Override
            public int compare(MergedCluster lhs, MergedCluster rhs) {
                return rhs.rank - lhs.rank;
            }
        });

        // Chooses uniformly among the first min(5, size) entries; for example, 3 clusters give
        // nextInt(3) and indexes 0 to 2. An empty list returns null before reaching nextInt, which
        // would throw for 0.
        int candidateNum = 5;
        if (clusterList.size() < candidateNum) {
            candidateNum = clusterList.size();
        }
        if (candidateNum <= 0) {
            return null;
        }
        return clusterList.get(new Random().nextInt(candidateNum));
    }

    /**
     * Follows the same scheme as pickRandomCluster for place clusters (cluster_type or type 1),
     * grouped by admin1. Rows from clusters_manage and clusters_js3 are kept only when their
     * countryCode is null or jp, and the most popular area is skipped when there is more than one.
     */
    public MergedCluster pickRandomAdminArea() {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        long fromDate = System.currentTimeMillis() - (1000l * 60 * 60 * 24 * 365);
        HashMap<String, MergedCluster> clusters = new HashMap<String, MergedCluster>();

        final int TABLE_TYPE_COUNT = 4;
        for (int tableType = 0; tableType < TABLE_TYPE_COUNT; tableType++) {
            String clustersTable = null;
            String mediaTagsTable = null;
            String mediasTable = null;
            String subquery = null;
            switch (tableType) {
                case 0: // TYPE_MANAGE
                    clustersTable = "clusters_manage";
                    mediaTagsTable = "media_tags_manage";
                    mediasTable = "medias_manage";
                    break;

                case 1: // TYPE_JS3
                    clustersTable = "clusters_js3";
                    mediaTagsTable = "media_tags_js3";
                    mediasTable = "medias_js3";
                    break;

                case 2: // TYPE_USERS
                    clustersTable = "clusters_users";
                    mediaTagsTable = "media_tags_users_manage";
                    mediasTable = "medias_manage";
                    break;

                case 3: // TYPE_USERS (JS3)
                    clustersTable = "clusters_users";
                    mediaTagsTable = "media_tags_users_js3";
                    mediasTable = "medias_js3";
                    break;

                default:
                    continue;
            }

            StringBuilder queryBuilder = new StringBuilder();
            if (tableType < 2) {
                // Rows from clusters_manage and clusters_js3 select '' as name here, unlike
                // pickRandomCluster, which aliases tag_result.
                queryBuilder.append("select %%CLUSTERS_TABLE%%.*, '' name ");
            } else {
                queryBuilder.append("select %%CLUSTERS_TABLE%%.*, %%CLUSTERS_TABLE%%.name ");
            }
            queryBuilder.append("from ");
            queryBuilder.append("  %%CLUSTERS_TABLE%% ");
            queryBuilder.append("    inner join ( ");
            queryBuilder.append("    select ");
            if (tableType < 2) {
                queryBuilder.append("      cluster.admin1 ");
            } else {
                queryBuilder.append("      cluster.name as admin1 ");
            }
            queryBuilder.append("    from ");
            queryBuilder.append("      %%CLUSTERS_TABLE%% cluster ");
            queryBuilder.append("        left join %%MEDIA_TAGS_TABLE%% mediatags on cluster.server_id=mediatags.tag_id ");
            queryBuilder.append("    \tleft join %%MEDIAS_TABLE%% media on mediatags.media_id=media.server_id ");
            queryBuilder.append("    where ");
            queryBuilder.append("      production_date > %%FROM_DATE%% ");
            if (tableType < 2) {
                queryBuilder.append("      and cluster.cluster_type=1 ");
                queryBuilder.append("      and (admin1!='other' or admin1 is null) ");
                queryBuilder.append("    group by ");
                queryBuilder.append("      cluster.admin1 ");
            } else {
                queryBuilder.append("      and cluster.type=1 ");
                queryBuilder.append("      and (name!='other' or name is null) ");
                queryBuilder.append("    group by ");
                queryBuilder.append("      cluster.name ");
            }
            queryBuilder.append("    order by ");
            queryBuilder.append("      count(mediatags.media_id) desc ");
            if (tableType < 2) {
                queryBuilder
                        .append("  ) as counted on %%CLUSTERS_TABLE%%.admin1=counted.admin1");
            } else {
                queryBuilder
                        .append("  ) as counted on %%CLUSTERS_TABLE%%.name=counted.admin1");
            }

            subquery = queryBuilder.toString();
            subquery = subquery.replaceAll("%%CLUSTERS_TABLE%%", clustersTable);
            subquery = subquery.replaceFirst("%%MEDIA_TAGS_TABLE%%", mediaTagsTable);
            subquery = subquery.replaceFirst("%%MEDIAS_TABLE%%", mediasTable);
            subquery = subquery.replaceFirst("%%FROM_DATE%%", Long.toString(fromDate));

            Cursor cursor = db.rawQuery(subquery, null);
            if (cursor != null) {
                int mode = 2;
                if (tableType == 0 || tableType == 2) {
                    mode = 1;
                }
                while (cursor.moveToNext()) {
                    if (tableType < 2) {
                        MergedCluster newCluster = MergedCluster.fromCursor2(context, cursor, mode);
                        newCluster.updateDisplayCountry(country);
                        // The check runs after updateDisplayCountry. Any code other than lowercase
                        // jp drops the row, and a null code keeps it.
                        if (newCluster.countryCode != null && !newCluster.countryCode.equals("jp")) {
                            continue;
                        }
                        putOrMerge(clusters, newCluster);
                    } else {
                        MergedCluster newCluster = MergedCluster.fromCursorMinimal(context, cursor,
                                mode);
                        putOrMerge(clusters, newCluster);
                    }

                }
                cursor.close();
            }
        }

        List<MergedCluster> clusterList = new ArrayList<MergedCluster>();
        for (Map.Entry<String, MergedCluster> entry : clusters.entrySet()) {
            MergedCluster cluster = entry.getValue();

            List<Long> relatedIds = new ArrayList<Long>();
            relatedIds.add(cluster.serverId);
            relatedIds.addAll(cluster.relatedIds);

            cluster.rank = JsbvClient.countMediaByDate(context, cluster.mode, fromDate,
                    relatedIds.toArray(new Long[relatedIds.size()]));
            if (cluster.alternateServerId != null) {
                // Unlike pickRandomCluster, the alternate-id bonus uses the manage tag-user count
                // for every entry.
                cluster.rank += JsbvClient.countTagUsersManage(context, cluster.mode,
                        cluster.alternateServerId);
            }
            clusterList.add(cluster);
        }

        Collections.sort(clusterList, new Comparator<MergedCluster>() {
            @Override
            public int compare(MergedCluster lhs, MergedCluster rhs) {
                return rhs.rank - lhs.rank;
            }
        });

        // 一番人気のエリアが除外処理で除外されるようにする
        int candidateNum = clusterList.size();
        // With more than one entry, the top-ranked one is removed and at most the next five are
        // candidates. Example: 8 entries leave 7, capped to 5, so the pick comes from ranks two
        // through six. A single entry is kept and returned, and no entries give null.
        if (candidateNum > 1) {
            clusterList = clusterList.subList(1, candidateNum);
            candidateNum--;
        } else if (candidateNum == 0) {
            return null;
        }

        if (candidateNum > 5) {
            candidateNum = 5;
        }

        return clusterList.get(new Random().nextInt(candidateNum));
    }

    /**
     * Rebuilds a cluster for the top search word from SearchDao. The first search result whose
     * clusterName equals the word exactly is returned; otherwise a placeholder carrying the word
     * is returned. Returns null only when no word is stored.
     */
    public MergedCluster findLastSearchedCluster() {
        String queryWord = SearchDao.getTopSearchWord(context);
        if (TextUtils.isEmpty(queryWord)) {
            return null;
        }

        // searchJs false keeps search_stats suggestions out of the candidates, and
        // matchWholeQueryForMedia false lets every keyword drive the field checks.
        List<MergedCluster> searchResult = searchClusters(queryWord, true, false, false);
        MergedCluster retval = null;
        for (MergedCluster cluster : searchResult) {
            if (TextUtils.equals(cluster.clusterName, queryWord)) {
                retval = cluster;
                break;
            }
        }

        if (retval == null) {
            // In this placeholder, serverId -1 keeps it out of positive-id counts, and clusterName
            // is the raw query word.
            retval = new MergedCluster();
            retval.serverId = -1;
            retval.clusterType = -1;
            retval.mode = type;
            retval.countryCode = null;
            retval.syncVersion = -1;
            retval.clusterName = queryWord;
        }

        return retval;
    }

    /**
     * Follows the same scheme as pickRandomCluster for recognized POIs, over the two cluster
     * tables only. Each entry takes its recoResultPoi as its name, so merging groups by POI.
     */
    public MergedCluster pickRandomPoiCluster() {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        long fromDate = System.currentTimeMillis() - (1000l * 60 * 60 * 24 * 365);
        HashMap<String, MergedCluster> clusters = new HashMap<String, MergedCluster>();

        final int TABLE_TYPE_COUNT = 2;
        for (int tableType = 0; tableType < TABLE_TYPE_COUNT; tableType++) {
            String clustersTable = null;
            String mediaTagsTable = null;
            String mediasTable = null;
            String subquery = null;
            switch (tableType) {
                case 0: // TYPE_MANAGE
                    clustersTable = "clusters_manage";
                    mediaTagsTable = "media_tags_manage";
                    mediasTable = "medias_manage";
                    break;

                case 1: // TYPE_JS3
                    clustersTable = "clusters_js3";
                    mediaTagsTable = "media_tags_js3";
                    mediasTable = "medias_js3";
                    break;

                default:
                    continue;
            }

            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("select %%CLUSTERS_TABLE%%.*, '' name ");
            queryBuilder.append("from ");
            queryBuilder.append("  %%CLUSTERS_TABLE%% ");
            queryBuilder.append("    inner join ( ");
            queryBuilder.append("    select ");
            queryBuilder.append("      cluster.reco_result_poi ");
            queryBuilder.append("    from ");
            queryBuilder.append("      %%CLUSTERS_TABLE%% cluster ");
            queryBuilder.append("        left join %%MEDIA_TAGS_TABLE%% mediatags on cluster.server_id=mediatags.tag_id ");
            queryBuilder.append("    \tleft join %%MEDIAS_TABLE%% media on mediatags.media_id=media.server_id ");
            queryBuilder.append("    where ");
            queryBuilder.append("      production_date > %%FROM_DATE%% ");
            // Both the text 'null' and SQL NULL are excluded, so only rows with a POI value are
            // grouped.
            queryBuilder.append("      and (reco_result_poi!='null' and reco_result_poi is not null) ");
            queryBuilder.append("    group by ");
            queryBuilder.append("      cluster.reco_result_poi ");
            queryBuilder.append("    order by ");
            queryBuilder.append("      count(mediatags.media_id) desc ");
            queryBuilder
                    .append("  ) as counted on %%CLUSTERS_TABLE%%.reco_result_poi=counted.reco_result_poi");

            subquery = queryBuilder.toString();
            subquery = subquery.replaceAll("%%CLUSTERS_TABLE%%", clustersTable);
            subquery = subquery.replaceFirst("%%MEDIA_TAGS_TABLE%%", mediaTagsTable);
            subquery = subquery.replaceFirst("%%MEDIAS_TABLE%%", mediasTable);
            subquery = subquery.replaceFirst("%%FROM_DATE%%", Long.toString(fromDate));

            Cursor cursor = db.rawQuery(subquery, null);
            if (cursor != null) {
                int mode = 2;
                // Only two table sets are used here: 0 is manage (mode 1) and 1 is js3 (mode 2).
                if (tableType == 0) {
                    mode = 1;
                }
                while (cursor.moveToNext()) {
                    MergedCluster newCluster = MergedCluster.fromCursor2(context, cursor, mode);
                    // The renaming happens before putOrMerge, which keys by getClusterName().
                    newCluster.clusterName = newCluster.recoResultPoi;
                    putOrMerge(clusters, newCluster);
                }
                cursor.close();
            }
        }

        List<MergedCluster> clusterList = new ArrayList<MergedCluster>();
        for (Map.Entry<String, MergedCluster> entry : clusters.entrySet()) {
            MergedCluster cluster = entry.getValue();

            List<Long> relatedIds = new ArrayList<Long>();
            relatedIds.add(cluster.serverId);
            relatedIds.addAll(cluster.relatedIds);

            cluster.rank = JsbvClient.countMediaByDate(context, cluster.mode, fromDate,
                    relatedIds.toArray(new Long[relatedIds.size()]));
            // The bonus comes from the manage tag-user count, as in pickRandomAdminArea.
            if (cluster.alternateServerId != null) {
                cluster.rank += JsbvClient.countTagUsersManage(context, cluster.mode,
                        cluster.alternateServerId);
            }
            clusterList.add(cluster);
        }

        Collections.sort(clusterList, new Comparator<MergedCluster>() {
            @Override
            public int compare(MergedCluster lhs, MergedCluster rhs) {
                return rhs.rank - lhs.rank;
            }
        });

        int candidateNum = 5;
        if (clusterList.size() < candidateNum) {
            candidateNum = clusterList.size();
        }
        if (candidateNum <= 0) {
            return null;
        }
        return clusterList.get(new Random().nextInt(candidateNum));

    }

    /**
     * Keeps the first cluster seen for each getClusterName() key. A later cluster with the same
     * key adds its serverId to the holder's relatedIds, unless it equals the holder's id or is
     * already there, and fills in the holder's alternateServerId if that is null or 0. The later
     * object's own relatedIds are not carried over, and the object itself is not stored.
     */
    private void putOrMerge(HashMap<String, MergedCluster> clusters, MergedCluster cluster) {
        String key = cluster.getClusterName();
        if (clusters.containsKey(key)) {
            Cluster foundCluster = clusters.get(key);
            if (foundCluster.serverId != cluster.serverId
                    && !foundCluster.relatedIds.contains(cluster.serverId)) {
                foundCluster.relatedIds.add(cluster.serverId);
            }
            if (foundCluster.alternateServerId == null || foundCluster.alternateServerId == 0) {
                foundCluster.alternateServerId = cluster.alternateServerId;
            }
        } else {
            clusters.put(key, cluster);
        }
    }

    /**
     * Returns the query's date terms converted to ASCII digits, keeping only words for which
     * buildDateCondition yields a non-empty condition. Example: "2015 45 12" keeps 2015 and 12,
     * while 45 matches numberPattern but is outside 1 to 31 and is dropped. Null or empty input
     * returns an empty list.
     */
    public List<String> extractDateKeywords(String queryWord) {
        List<String> retval = new ArrayList<String>();
        if (TextUtils.isEmpty(queryWord)) {
            return retval;
        }

        // Ideographic spaces become ASCII spaces so they also separate words. Consecutive spaces
        // give empty words, which match neither pattern.
        queryWord = queryWord.replaceAll("\u3000", " ");
        for (String word : queryWord.split(" ")) {
            // The empty column name is used only to test whether a condition can be built; the SQL
            // text itself is discarded.
            String dateCondition = ClusterSearch.buildDateCondition("", word);
            if (numberPattern.matcher(word).matches()) {
                if (dateCondition != null && dateCondition.length() > 0) {
                    retval.add(ClusterSearch.toHalfWidthDigits(word));
                }
            } else if (datePattern.matcher(word).matches()) {
                if (dateCondition != null && dateCondition.length() > 0) {
                    retval.add(ClusterSearch.toHalfWidthDigits(word));
                }
            }

        }

        return retval;
    }

    /**
     * Returns each space-separated word that is neither a bare number nor a date form, in query
     * order. Empty words from repeated spaces match neither pattern and are kept.
     */
    public List<String> extractTextKeywords(String queryWord) {
        List<String> retval = new ArrayList<String>();

        queryWord = queryWord.replaceAll("\u3000", " ");
        for (String word : queryWord.split(" ")) {
            if (!numberPattern.matcher(word).matches() && !datePattern.matcher(word).matches()) {
                retval.add(word);
            }
        }

        return retval;
    }

    /**
     * Maps full-width digits U+FF10 to U+FF19 onto ASCII 0 to 9 by subtracting 65296 (0xFF10) and
     * adding 48 ('0'); other characters pass through unchanged. Example: full-width one, 65297,
     * becomes 65297 - 65296 + 48 = 49, which is '1'. Throws IllegalArgumentException for null.
     */
    public static String toHalfWidthDigits(String target) {
        if (target == null) {
            throw new IllegalArgumentException();
        }

        StringBuffer buf = new StringBuffer(target);
        for (int i = 0; i < target.length(); i++) {
            char c = target.charAt(i);
            if (('\uff10' <= c) && (c <= '\uff19')) {
                buf.setCharAt(i, (char) (c - 65296 + 48));
            }
        }
        return buf.toString();
    }

    /**
     * マスター情報、地名・タグ名などで検索し、合致するタグ情報を見つける為のクエリを生成する。
     * 
     * @param keywords
     *            マスター情報、地名・タグ名に対するキーワード。
     * @param dateConditions
     *            マスター情報、日付に対するキーワード。
     * @return 生成されたクエリーとバインド値。
     */
    private Pair<String, List<String>> buildClusterQuery(List<String> keywords,
                                                         List<String> dateConditions, int forType) {
        // Each keyword becomes a group of six LIKE tests, one per column, joined with OR, and the
        // groups are joined with AND, so a row must contain every keyword in at least one column.
        // Each test binds the keyword once, so two keywords give twelve bind values in column
        // order. Date conditions are inline SQL on the date_source alias, added as an AND block.
        // With no keywords and no dates there is no where clause.
        TimeZone tz = TimeZone.getDefault();
        String rawF1 = AppUtils.getHoursOffsetText(tz);
        String rawF2 = AppUtils.getMinutesOffsetText(tz);

        // strftime receives 'unixepoch' plus the hour and minute offset texts AppUtils returns for
        // the default time zone; empty offsets are left out of the argument list. production_date
        // is divided by 1000 to turn milliseconds into seconds, giving YYYY-MM-DD, whose positions
        // 1-4, 6-7 and 9-10 are read by buildDateCondition's substr calls.
        List<String> date_offsets = new ArrayList<String>();
        date_offsets.add("'unixepoch'");
        if (!TextUtils.isEmpty(rawF1)) {
            date_offsets.add(rawF1);
        }
        if (!TextUtils.isEmpty(rawF2)) {
            date_offsets.add(rawF2);
        }

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select tag.*, tag.tag_result as name, ");
        queryBuilder.append("strftime('%Y-%m-%d', media.production_date / 1000, ");
        queryBuilder.append(TextUtils.join(",", date_offsets));
        queryBuilder.append(") as date_source, "); // 日付
        queryBuilder.append("media.server_id as media_server_id");
        queryBuilder.append(" from %%CLUSTERS_TABLE%% as tag");
        queryBuilder
                .append(" left join %%MEDIA_TAGS_TABLE%% as media_tags on tag.server_id=media_tags.tag_id");
        queryBuilder.append(" left join %%MEDIAS_TABLE%% as media on media_tags.media_id=media.server_id");

        List<String> bindData = new ArrayList<String>();

        String whereClause = "";
        {
            List<String> buf1 = new ArrayList<String>();
            for (String keyword : keywords) {
                buf1.clear();

                for (String columnName : new String[] {
                        "tag_result", "estimation_target", "event_title",
                        "admin1", "admin2", "reco_result_poi"
                }) {

                    // With one placeholder the clause reads column like '%' || ? || '%', a plain
                    // substring test.
                    List<String> placeHolders = new ArrayList<String>();
                    placeHolders.add("?");

                    String wherePart = "%%COLUMN_NAME%% like '%' || "
                            + TextUtils.join(" || '%' || ", placeHolders)
                            + " || '%'";
                    wherePart = wherePart.replaceFirst("%%COLUMN_NAME%%", columnName);

                    buf1.add(wherePart);

                    // One bind value is added per placeholder, in the same order the clauses are
                    // written, so the ? positions line up with bindData.
                    for (String placeHolder : placeHolders) {
                        bindData.add(keyword);
                    }
                }

                if (buf1.size() > 0) {
                    if (whereClause.length() != 0) {
                        whereClause += " and ";
                    }
                    whereClause += "(" + TextUtils.join(" or ", buf1) + ")";
                }
            }

            // Date conditions carry no placeholders, so adding them after the keyword groups
            // leaves the bind positions unchanged.
            if (dateConditions.size() > 0) {
                whereClause += whereClause.length() == 0 ? "" : " and ";

                List<String> buf2 = new ArrayList<String>();

                for (String word : dateConditions) {
                    String newCondition = ClusterSearch.buildDateCondition("date_source", word);
                    buf2.add(newCondition);
                }
                whereClause += "(";
                whereClause += TextUtils.join(" and ", buf2);
                whereClause += ")";
            }
        }

        if (!TextUtils.isEmpty(whereClause)) {
            queryBuilder.append(" where ");
            queryBuilder.append(whereClause);
        }

        String queryGenerated = queryBuilder.toString();

        String tagTable, taggingTable, mediaTable;
        // forType 1 selects the manage tables and any other value selects js3. replace changes
        // every occurrence of each placeholder.
        if (forType == 1) {
            tagTable = "clusters_manage";
            taggingTable = "media_tags_manage";
            mediaTable = "medias_manage";

        } else {
            tagTable = "clusters_js3";
            taggingTable = "media_tags_js3";
            mediaTable = "medias_js3";
        }

        queryGenerated = queryGenerated.replace("%%CLUSTERS_TABLE%%", tagTable);
        queryGenerated = queryGenerated.replace("%%MEDIA_TAGS_TABLE%%", taggingTable);
        queryGenerated = queryGenerated.replace("%%MEDIAS_TABLE%%", mediaTable);

        return new Pair<String, List<String>>(queryGenerated, bindData);
    }

    /**
     * Searches clusters_users joined through the manage or js3 tag and media tables. The inner
     * joins return only user tags with at least one media row, one row per media. All keywords
     * share one LIKE pattern in order: "a b" becomes name like '%' || ? || '%' || ? || '%', so the
     * name must contain a and then b. Bind values are the keywords in the same order, and an empty
     * list gives no where clause.
     */
    private Pair<String, List<String>> buildUserClusterQuery(List<String> keywords, int forType) {
        TimeZone tz = TimeZone.getDefault();
        String rawF1 = AppUtils.getHoursOffsetText(tz);
        String rawF2 = AppUtils.getMinutesOffsetText(tz);

        List<String> date_offsets = new ArrayList<String>();
        date_offsets.add("'unixepoch'");
        if (!TextUtils.isEmpty(rawF1)) {
            date_offsets.add(rawF1);
        }
        if (!TextUtils.isEmpty(rawF2)) {
            date_offsets.add(rawF2);
        }

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select tag.*, ");
        // 日付
        queryBuilder.append("strftime('%Y-%m-%d', media.production_date / 1000,");
        queryBuilder.append(TextUtils.join(",", date_offsets));
        queryBuilder.append(") as formatted_date, ");
        queryBuilder.append("media.server_id as media_server_id");
        queryBuilder.append(" from clusters_users as tag");
        if (forType == 1) {
            queryBuilder
                    .append(" inner join media_tags_users_manage as media_tags on tag.server_id=media_tags.tag_id");
            queryBuilder
                    .append(" inner join medias_manage as media on media_tags.media_id=media.server_id");
        } else {
            queryBuilder
                    .append(" inner join media_tags_users_js3 as media_tags on tag.server_id=media_tags.tag_id");
            queryBuilder.append(" inner join medias_js3 as media on media_tags.media_id=media.server_id");
        }

        List<String> valueList = new ArrayList<String>();
        List<String> buf1 = new ArrayList<String>();
        if (keywords.size() > 0) {
            for (String columnName : new String[] {
                    "name"
            }) {

                List<String> placeHolders = new ArrayList<String>();
                for (String keyword : keywords) {
                    placeHolders.add("?");
                }
                String wherePart = "%%COLUMN_NAME%% like '%' || "
                        + TextUtils.join("|| '%' || ", placeHolders)
                        + " || '%'";
                wherePart = wherePart.replaceFirst("%%COLUMN_NAME%%", columnName);

                buf1.add(wherePart);
            }

            valueList.addAll(keywords);
        }
        String whereClause = TextUtils.join(" or ", buf1);

        if (!TextUtils.isEmpty(whereClause)) {
            queryBuilder.append(" where ");
            queryBuilder.append(whereClause);
        }

        String queryGenerated = queryBuilder.toString();

        return new Pair<String, List<String>>(queryGenerated, valueList);
    }

    /**
     * Turns one date term into SQL over a YYYY-MM-DD column, or returns "" when the term gives no
     * usable condition. The column name is inserted as given. Values are written into the SQL text
     * rather than bound, and only digit strings captured by the patterns reach it.
     */
    public static String buildDateCondition(String columnName, String conditionWord) {
        if (numberPattern.matcher(conditionWord).matches()) {

            String strMonth = new String(conditionWord);
            // A one-digit number is zero-padded to match the two-digit month and day fields.
            // Example: "3" becomes "03" and, being within 1 to 12, yields (substr(c, 6, 2) like
            // '%03%' or substr(c, 9, 2) like '%03%'), matching March or the 3rd. "25" tests only
            // the day, "2015" tests substr(c, 1, 4), and 0 or 32 to 99 give "".
            if (conditionWord.length() == 1) {
                strMonth = "0" + strMonth;
            }

            int number = Integer.parseInt(conditionWord);
            if (conditionWord.length() > 2) {
                if (conditionWord.length() == 4) {
                    return "substr(" + columnName + ", 1, 4) like '%" + strMonth + "%'";
                } else {
                    return "";
                }
            } else {
                if (number >= 1 && number <= 12) {
                    return "(substr(" + columnName + ", 6, 2) like '%" + strMonth + "%'"
                            + " or substr(" + columnName + ", 9, 2) like '%" + strMonth + "%')";
                } else if (number >= 13 && number <= 31) {
                    return "substr(" + columnName + ", 9, 2) like '%" + strMonth + "%'";
                } else {
                    return "";
                }

            }

        } else if (datePattern.matcher(conditionWord).matches()) {
            // Each of the sub-patterns below must match the whole word, so at most one of them
            // sets values. Example: 2015 followed by the year unit, then 3 followed by the month
            // unit, matches only the year-month form and gives year 2015 and month 3.
            String oneWordDeleted = String.copyValueOf(conditionWord.toCharArray());

            String strYear = "";
            String strMonth = "";
            String strDay = "";
            Matcher matcher = null;

            // 年月日
            matcher = Pattern.compile("(\\d{4})\u5e74(\\d{1,2})\u6708(\\d{1,2})\u65e5")
                    .matcher(oneWordDeleted);
            if (matcher.matches()) {
                strYear = matcher.group(1);
                strMonth = matcher.group(2);
                strDay = matcher.group(3);
            }

            // 年月
            matcher = Pattern.compile("(\\d{4})\u5e74(\\d{1,2})\u6708").matcher(oneWordDeleted);
            if (matcher.matches()) {
                strYear = matcher.group(1);
                strMonth = matcher.group(2);
            }

            // 月日
            matcher = Pattern.compile("(\\d{1,2})\u6708(\\d{1,2})\u65e5").matcher(
                    oneWordDeleted);
            if (matcher.matches()) {
                strMonth = matcher.group(1);
                strDay = matcher.group(2);
            }

            matcher = Pattern.compile("(\\d{4})\u5e74").matcher(oneWordDeleted);
            if (matcher.matches()) {
                strYear = matcher.group(1);
            }
            matcher = Pattern.compile("(\\d{1,2})\u6708").matcher(oneWordDeleted);
            if (matcher.matches()) {
                strMonth = matcher.group(1);
            }
            matcher = Pattern.compile("(\\d{1,2})\u65e5").matcher(oneWordDeleted);
            if (matcher.matches()) {
                strDay = matcher.group(1);
            }

            // indexOf > 0 requires each unit to follow at least one character. A part is filtered
            // only when its unit is present and a value was captured, so a term accepted by
            // datePattern but by none of the stricter forms, such as a two-digit year, returns "".
            // Month and day are left-padded to two digits with '0', so the example above gives
            // (substr(c, 1, 4) like '%2015%' and substr(c, 6, 2) like '%03%').
            Boolean hasYear = oneWordDeleted.indexOf(dateUnits[0]) > 0;
            Boolean hasMonth = oneWordDeleted.indexOf(dateUnits[1]) > 0;
            Boolean hasDay = oneWordDeleted.indexOf(dateUnits[2]) > 0;

            String whereClause = "";

            if (hasYear && strYear.length() > 0) {
                whereClause = "substr(" + columnName + ", 1, 4) like '%" + strYear + "%'";
            }
            if (hasMonth && strMonth.length() > 0) {
                if (whereClause.length() > 0) {
                    whereClause += " and ";
                }
                whereClause += "substr(" + columnName + ", 6, 2) like '%"
                        + String.format("%2s", strMonth).replace(' ', '0') + "%'";
            }
            if (hasDay && strDay.length() > 0) {
                if (whereClause.length() > 0) {
                    whereClause += " and ";
                }
                whereClause += "substr(" + columnName + ", 9, 2) like '%"
                        + String.format("%2s", strDay).replace(' ', '0') + "%'";
            }
            if (whereClause.length() > 0) {
                whereClause = "(" + whereClause;
                whereClause += ")";
            }

            return whereClause;
        }

        return "";
    }

    /**
     * Starts from user_people and left-joins face groups, face recognition results and the manage
     * or js3 media. This gives one row per recognized face media, and people without matches still
     * appear with null columns. people_name must contain all keywords in order, bound the same way
     * as in buildUserClusterQuery.
     */
    private Pair<String, List<String>> buildFaceGroupQuery(List<String> keywords, int forType) {
        TimeZone tz = TimeZone.getDefault();
        String rawF1 = AppUtils.getHoursOffsetText(tz);
        String rawF2 = AppUtils.getMinutesOffsetText(tz);

        List<String> date_offsets = new ArrayList<String>();
        date_offsets.add("'unixepoch'");
        if (!TextUtils.isEmpty(rawF1)) {
            date_offsets.add(rawF1);
        }
        if (!TextUtils.isEmpty(rawF2)) {
            date_offsets.add(rawF2);
        }

        StringBuilder queryBuilder2 = new StringBuilder();
        queryBuilder2.append("select ");
        queryBuilder2.append("  fg.*, up.people_name, ");
        // 日付
        queryBuilder2.append("strftime('%Y-%m-%d', media.production_date / 1000,");
        queryBuilder2.append(TextUtils.join(",", date_offsets));
        queryBuilder2.append(") as formatted_date, ");
        queryBuilder2.append("media.server_id as media_server_id ");
        queryBuilder2.append("from ");
        queryBuilder2.append("  user_people up ");
        queryBuilder2.append("    left join face_group_people fg on up.server_id=fg.user_people_id ");
        queryBuilder2
                .append("\tleft join reco_face_result rf on fg.server_id=rf.face_group_people_id ");
        if (forType == 1) {
            queryBuilder2
                    .append(" left join medias_manage as media on rf.file_id=media.server_id ");
        } else {
            queryBuilder2.append(" left join medias_js3 as media on rf.file_id=media.server_id ");
        }

        List<String> valueList = new ArrayList<String>();
        List<String> buf1 = new ArrayList<String>();
        if (keywords.size() > 0) {
            for (String columnName : new String[] {
                    "people_name"
            }) {

                List<String> placeHolders = new ArrayList<String>();
                for (String keyword : keywords) {
                    placeHolders.add("?");
                }
                String wherePart = "%%COLUMN_NAME%% like '%' || "
                        + TextUtils.join("|| '%' || ", placeHolders)
                        + " || '%'";
                wherePart = wherePart.replaceFirst("%%COLUMN_NAME%%", columnName);

                buf1.add(wherePart);
            }

            valueList.addAll(keywords);
        }
        String whereClause = TextUtils.join(" or ", buf1);

        if (!TextUtils.isEmpty(whereClause)) {
            queryBuilder2.append(" where ");
            queryBuilder2.append(whereClause);
        }

        String queryGenerated2 = queryBuilder2.toString();

        return new Pair<String, List<String>>(queryGenerated2, valueList);
    }

    /**
     * Searches search_stats by search_word with the same in-order LIKE pattern; with no keywords
     * every row is returned. The query has no order by, so which rows searchClusters keeps as its
     * first two follows SQLite's row order.
     */
    private Pair<String, List<String>> buildSearchStatsQuery(List<String> keywords) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select * from search_stats");

        List<String> valueList = new ArrayList<String>();
        List<String> buf1 = new ArrayList<String>();
        if (keywords.size() > 0) {
            for (String columnName : new String[] {
                    "search_word"
            }) {

                List<String> placeHolders = new ArrayList<String>();
                for (String keyword : keywords) {
                    placeHolders.add("?");
                }
                String wherePart = "%%COLUMN_NAME%% like '%' || "
                        + TextUtils.join("|| '%' || ", placeHolders)
                        + " || '%'";
                wherePart = wherePart.replaceFirst("%%COLUMN_NAME%%", columnName);

                buf1.add(wherePart);
            }

            valueList.addAll(keywords);
        }
        String whereClause = TextUtils.join(" or ", buf1);

        if (!TextUtils.isEmpty(whereClause)) {
            queryBuilder.append(" where ");
            queryBuilder.append(whereClause);
        }

        String queryGenerated = queryBuilder.toString();

        return new Pair<String, List<String>>(queryGenerated, valueList);
    }

}
