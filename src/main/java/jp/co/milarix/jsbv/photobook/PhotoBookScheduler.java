/*
 * Decides whether to add a child or pet photo book notification row to photo_book_notification.
 * Each schedule method first needs a value in the default SharedPreferences: the child's birth
 * year and month, or the pet flag. If that value is missing, the method runs the matching detect
 * method, which derives it from tagged media in the manage and js3 table sets, and then returns.
 * Scheduling itself therefore happens on a later call. Once the value exists, the method uses the
 * non-deleted albums of the type and the latest notification to choose a start date, counts tagged
 * media against a minimum and inserts one notification. FeatureFlags.ENABLED lowers the thresholds
 * and shortens the periods from years to days.
 */
package jp.co.milarix.jsbv.photobook;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.util.List;
import java.util.TimeZone;

import jp.co.milarix.util.DateUtils2;
import jp.co.milarix.jsbv.FeatureFlags;
import jp.co.milarix.jsbv.R;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumDto;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.dao.PhotoAlbumDao;
import jp.co.milarix.jsbv.helper.AppUtils;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.YearMonth;
import org.threeten.bp.ZoneId;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoBookScheduler {

    /**
     * The smallest photo count a single year-month needs for detectBabyBirthDate to choose it as
     * the birth month.
     */
    private static final int childMinCountLimit = FeatureFlags.ENABLED? 10 : 100;
    /**
     * The minimum number of child-tagged photos, from the birth month until now, needed for the
     * first child notification.
     */
    private static final int childMinCount = FeatureFlags.ENABLED ? 10 : 50;
    /**
     * The minimum number of pet-tagged photos in the window needed to insert a pet notification.
     */
    private static final int petMinCount = FeatureFlags.ENABLED ? 10 : 50;

    // 子供
    public static void scheduleChildNotification(Context context) {
        SharedPreferences pref = AppUtils.getDefaultPrefs(context);
        // Integer.MIN_VALUE marks "not stored". 0 is handled separately below.
        int birthDateYear = pref.getInt("pref.key.baby.birth.year", Integer.MIN_VALUE);
        int birthDateMonth = pref.getInt("pref.key.baby.birth.month", Integer.MIN_VALUE);

        // 0 は異常値のため削除して再判定する
        if (birthDateYear == 0 || birthDateMonth == 0) {
            // Both keys must be removed first. detectBabyBirthDate only runs its query when a
            // value reads as MIN_VALUE, and a stored 0 would make it do nothing.
            pref.edit().remove("pref.key.baby.birth.year").remove("pref.key.baby.birth.month").apply();
            // 誕生日修正
            detectBabyBirthDate(context);
            // Whatever detection stores is used on the next call, not in this one.
            return;
        }

        if (birthDateYear == Integer.MIN_VALUE || birthDateMonth == Integer.MIN_VALUE) {
            // 誕生日未設定
            detectBabyBirthDate(context);
            return;
        }

        // 一度でも実行されたフラグを立てておく
        pref.edit().putBoolean("pref.key.already.executed.child.event.detection", true).apply();

        // The month comes from strftime '%m', so it is 1-12 and YearMonth.of accepts it.
        YearMonth birthDate = YearMonth.of(birthDateYear, birthDateMonth);
        Instant currentTime = Instant.now();
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();

        // アルバム存在チェック
        List<PhotoAlbumDto> albumList = PhotoAlbumDao.findByAlbumTypeAndDeleteFlag(db, 1, 0);
        // 直近の通知
        PhotoBookNotification notification = queryLatestNotification(db, 1);


        // Type 1 is used for child albums and notifications. The start date is the latest
        // notification's creation date plus one day. If there is no notification, it is the last
        // listed album's end date plus one day. When a notification exists, it takes precedence
        // over the albums.
        if (!albumList.isEmpty() || notification != null) {
            // 直近の対象期間より後から開始するため+1
            final LocalDate targetPeriodStartDate = notification != null ?
                    DateUtils2.parseDateTime(Integer.toString(notification.createDate)).plusDays(1L)
                    : Instant.ofEpochMilli(albumList.get(albumList.size() - 1).endDatetime).atZone(ZoneId.systemDefault()).toLocalDate().plusDays(1L);
            // Walks the child periods in order. Without the flag, period i runs from the month
            // after the birth month in year i to the end of the birth month in year i+1. For birth
            // month 2019-04: i=0 gives 2019-05-01..2020-04-30, and i=1 gives
            // 2020-05-01..2021-04-30. The loop ends when a period reaches the present. Periods
            // that end before the start date, or that overlap an album, are skipped.
            for (int i = 0; ; i++) {
                // i 番目の対象期間を取得
                PhotoBookPeriod p = buildChildPeriod(birthDate, i);
                // 対象期間が現在に達した場合は終了
                if (p.getEndMillis() >= currentTime.toEpochMilli()) return;
                // 直近の対象期間より前に終わる期間は対象外
                if (p.getEndMillis() < targetPeriodStartDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()) continue;

                // 既存アルバムと重なる間は次の期間へ進む
                if (!hasOverlappingAlbum(albumList, p)) {
                    // The notification does not cover p. It covers the start date through today.
                    // The period p only confirms that a complete period with no album has passed
                    // since then.
                    final PhotoBookPeriod targetPeriod = new PhotoBookPeriod(targetPeriodStartDate, PhotoBookPeriod.fromMillis(currentTime.toEpochMilli()));
                    // 通知挿入
                    insertChildNotification(context, context.getString(R.string.photo_album_title_child_grow_up), targetPeriod);
                    // At most one notification is inserted per call.
                    return;
                }
            }
        } else {
            // アルバム・通知が無い場合は写真数で判定
            if (childMinCount <= countChildMedia(context, birthDate, currentTime)) {
                // The first child notification runs from the first day of the birth month through
                // today.
                final PhotoBookPeriod targetPeriod = new PhotoBookPeriod(birthDate.atDay(1), PhotoBookPeriod.fromMillis(currentTime.toEpochMilli()));
                insertChildNotification(context, context.getString(R.string.photo_album_title_child), targetPeriod);
                return;
            }
        }
    }

    // 指定種別のフォトブック通知のうち最も新しいものを取得する
    @Nullable
    private static PhotoBookNotification queryLatestNotification(SQLiteDatabase db, int photoAlbumType) {
        // Newest create_date first, limited to one row. The delete_flag column is not filtered
        // here.
        Cursor cursor = db.query(
                "photo_book_notification",
                null,
                "photo_book_type=?",
                new String[]{Integer.toString(photoAlbumType)},
                null,
                null,
                "create_date desc",
                "1"
        );
        try {
            // An empty result gives null, which the schedulers treat as "no earlier notification".
            if (!cursor.moveToFirst()) {
                return null;
            }
            return PhotoBookNotification.fromCursor(cursor);
        } finally {
            // The cursor is closed only after fromCursor has copied the values out.
            cursor.close();
        }
    }

    // 子供通知の対象期間算出
    private static PhotoBookPeriod buildChildPeriod(YearMonth birthDate, int timeOffset) {
        final LocalDate analyzedTargetPeriodStartDate;
        final LocalDate analyzedTargetPeriodEndDate;
        // With the flag on, period i is the single day that falls i days after the first of the
        // birth month.
        if (FeatureFlags.ENABLED) {
            analyzedTargetPeriodStartDate = birthDate.atDay(1).plusDays((long) timeOffset);
            analyzedTargetPeriodEndDate = birthDate.atDay(1).plusDays((long) timeOffset);
        } else {
            analyzedTargetPeriodStartDate = birthDate.plusYears((long) timeOffset).plusMonths(1L).atDay(1);
            analyzedTargetPeriodEndDate = birthDate.plusYears((long) (timeOffset + 1)).atEndOfMonth();
        }
        return new PhotoBookPeriod(analyzedTargetPeriodStartDate, analyzedTargetPeriodEndDate);
    }

    // 対象期間の子供写りのタグを持つ写真数をカウント
    private static long countChildMedia(Context context, YearMonth birthDate, Instant currentTime) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        // Each inner select counts the baby-tagged media in one table set within the bind range.
        // "union all" is needed here: a plain union would merge two equal counts into one row, and
        // the sum would lose one of them.
        String ef = "("
                + "select count(*) as count from ("
                + "select server_id from clusters_manage where cluster_type=2 and tag_result in ('赤ちゃん','Babies')"
                + ") cm inner join media_tags_manage mtm on cm.server_id=mtm.tag_id inner join medias_manage mm on mtm.media_id=mm.server_id and mm.production_date between ? and ?"
                + " union all "
                + "select count(*) as count from ("
                + "select server_id from clusters_js3 where cluster_type=2 and tag_result in ('赤ちゃん','Babies')"
                + ") cj inner join media_tags_js3 mtj on cj.server_id=mtj.tag_id inner join medias_js3 mj on mtj.media_id=mj.server_id and mj.production_date between ? and ?"
                + ")";
        // The four arguments fill the placeholders in order: a start and end for the manage
        // tables, then a start and end for the js3 tables. "between" includes both ends.
        return DatabaseUtils.longForQuery(
                db, "select sum(count) from " + ef,
                new String[]{
                        Long.toString(birthDate.atDay(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()),
                        Long.toString(currentTime.toEpochMilli()),
                        Long.toString(birthDate.atDay(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()),
                        Long.toString(currentTime.toEpochMilli())
                });
    }

    /**
     * Overlap test on closed intervals: [a,b] and [c,d] overlap when a<=d and c<=b. For example,
     * an album spanning 100..200 overlaps a period spanning 200..300, but not one spanning
     * 201..300.
     */
    private static boolean hasOverlappingAlbum(List<PhotoAlbumDto> albumList, PhotoBookPeriod period) {
        long startTime = period.getStartMillis();
        long endTime = period.getEndMillis();
        for (PhotoAlbumDto p : albumList) {
            if (p.startDatetime <= endTime
                    && startTime <= p.endDatetime) {
                return true;
            }
        }
        return false;
    }

    private static void insertChildNotification(Context context, String title, PhotoBookPeriod period) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("photo_book_type", 1);
        cv.put("event_title", title);
        // The dates are stored as integers parsed from DateUtils2.formatDateTime, so that text
        // must be all digits. parseDateTime later reads create_date back.
        cv.put("start_date", Integer.parseInt(DateUtils2.formatDateTime(period.getStartDate())));
        cv.put("end_date", Integer.parseInt(DateUtils2.formatDateTime(period.getEndDate())));
        cv.put("param_json_value", (String) null);
        cv.put("priority", 30);
        cv.put("app_version_code", 54);
        cv.put("delete_flag", 0);
        // The latest notification is chosen by this creation date, and the next start date is
        // derived from it.
        cv.put("create_date", Integer.parseInt(DateUtils2.formatDateTime(LocalDate.now())));

        // insertOrThrow raises SQLException on failure, and nothing here catches it.
        db.insertOrThrow("photo_book_notification", null, cv);
    }


    // 子供の誕生日判定
    public static void detectBabyBirthDate(Context context) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        SharedPreferences pref = AppUtils.getDefaultPrefs(context);
        int babyBirthDateYear = pref.getInt("pref.key.baby.birth.year", Integer.MIN_VALUE);
        int babyBirthDateMonth = pref.getInt("pref.key.baby.birth.month", Integer.MIN_VALUE);

        // Runs only when one of the values is unset. Otherwise the method does nothing.
        if (babyBirthDateYear == Integer.MIN_VALUE || babyBirthDateMonth == Integer.MIN_VALUE) {
            TimeZone deviceTimeZone = TimeZone.getDefault();
            // Converts production_date from millis to seconds and applies the device's offset, so
            // the year and month are local time.
            String ef1 = "select "
                    + buildStrftimeColumn("mm.production_date", "%Y", deviceTimeZone, "year")
                    + ","
                    + buildStrftimeColumn("mm.production_date", "%m", deviceTimeZone, "month")
                    + " from ("
                    + "select server_id from clusters_manage where cluster_type=2 and tag_result in ('赤ちゃん','Babies')"
                    + ") cm inner join media_tags_manage mtm on cm.server_id=mtm.tag_id inner join medias_manage mm on mtm.media_id=mm.server_id";
            String ef2 = "select "
                    + buildStrftimeColumn("mj.production_date", "%Y", deviceTimeZone, "year")
                    + ","
                    + buildStrftimeColumn("mj.production_date", "%m", deviceTimeZone, "month")
                    + " from ("
                    + "select server_id from clusters_js3 where cluster_type=2 and tag_result in ('赤ちゃん','Babies')"
                    + ") cj inner join media_tags_js3 mtj on cj.server_id=mtj.tag_id inner join medias_js3 mj on mtj.media_id=mj.server_id";

            // Groups the rows by year and month and keeps only months with at least
            // childMinCountLimit photos. It then takes the earliest such month. "%Y" and "%m" are
            // zero-padded, so text order is the same as date order. For example, with the flag
            // off, 2019-03 with 4 photos and 2019-04 with 120 photos gives 2019-04.
            Cursor cursor = db.query(
                    "(" + ef1 + " union all " + ef2 + ")",
                    new String[]{
                            "year",
                            "month",
                            "count(*) as count"
                    },
                    null,
                    null,
                    "year,month",
                    "count>=" + childMinCountLimit,
                    "year,month",
                    "1"
            );
            try {
                if (cursor.moveToFirst()) {
                    // strftime returns text such as "04", and parseInt turns it into 4. If no
                    // month qualifies, nothing is stored, and the next call runs detection again.
                    int year = Integer.parseInt(cursor.getString(0));
                    int month = Integer.parseInt(cursor.getString(1));
                    pref.edit()
                            .putInt("pref.key.baby.birth.year", year)
                            .putInt("pref.key.baby.birth.month", month)
                            .apply();
                }
            } finally {
                cursor.close();
            }
        }
    }

    // ペット
    public static void schedulePetNotification(Context context) {
        SharedPreferences pref = AppUtils.getDefaultPrefs(context);
        boolean existsPet = pref.getBoolean("pref.key.pet.flag", false);

        // Without the flag, this call only runs detection and then returns.
        if (!existsPet) {
            detectPetFlag(context);
            return;
        }

        LocalDate targetPeriodStartDate = null;
        final Instant currentTime = Instant.now();
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        // Type 3 is used for pet albums and notifications.
        List<PhotoAlbumDto> albumList = PhotoAlbumDao.findByAlbumTypeAndDeleteFlag(db, 3, 0);
        PhotoBookNotification notification = queryLatestNotification(db, 3);
        final Pair<PhotoBookPeriod, String> petPeriod;
        if (albumList.isEmpty() && notification == null) {
            // This is the first pet notification: a null start means no lower bound on
            // production_date.
            if (petMinCount <= countPetMedia(context, null, currentTime)) {
                // 初回
                petPeriod = queryPetPeriod(context, null, currentTime);
                if (petPeriod != null) {
                    // The period runs from the earliest to the latest matching photo, and the JSON
                    // lists those photos' ids.
                    insertPetNotification(context, petPeriod.first, petPeriod.second);
                }
            }
        } else {
            if (notification != null) {
                // Unlike the child flow, the day is added only after the elapsed-time check below.
                targetPeriodStartDate = DateUtils2.parseDateTime(Integer.toString(notification.createDate));
            } else {
                targetPeriodStartDate = Instant.ofEpochMilli(albumList.get(albumList.size() - 1).endDatetime).atZone(ZoneId.systemDefault()).toLocalDate();
            }

            // Requires a year, or a day with the flag on, to have passed since the reference date.
            // For example, if a notification was created 2021-06-10, this is false on 2022-06-09
            // and true from 2022-06-10 00:00 local time onward.
            if (isStartBefore(targetPeriodStartDate, currentTime)) {
                // 直近の対象期間より後から開始するため+1
                targetPeriodStartDate = targetPeriodStartDate.plusDays(1L);
                if (petMinCount <= countPetMedia(context, targetPeriodStartDate.atStartOfDay(ZoneId.systemDefault()).toInstant(), currentTime)) {
                    petPeriod = queryPetPeriod(context, targetPeriodStartDate, currentTime);
                    if (petPeriod != null) {
                        insertPetNotification(context, petPeriod.first, petPeriod.second);
                    }
                }
            }
        }
    }

    private static long countPetMedia(Context context, @Nullable Instant startTime, Instant currentTime) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        String ef = "("
                + "select count(*) as count from ("
                + "select server_id from clusters_manage where cluster_type=2 and tag_result in ('ペット','Pet')"
                + ") cm inner join media_tags_manage mtm on cm.server_id=mtm.tag_id inner join medias_manage mm on mtm.media_id=mm.server_id and mm.production_date between ? and ?"
                + " union all "
                + "select count(*) as count from ("
                + "select server_id from clusters_js3 where cluster_type=2 and tag_result in ('ペット','Pet')"
                + ") cj inner join media_tags_js3 mtj on cj.server_id=mtj.tag_id inner join medias_js3 mj on mtj.media_id=mj.server_id and mj.production_date between ? and ?"
                + ")";
        // A null start becomes Long.MIN_VALUE, which leaves the lower bound open. "union all"
        // keeps two equal counts from merging.
        return DatabaseUtils.longForQuery(
                db, "select sum(count) from " + ef,
                new String[]{
                        Long.toString(startTime == null ? Long.MIN_VALUE : startTime.toEpochMilli()),
                        Long.toString(currentTime.toEpochMilli()),
                        Long.toString(startTime == null ? Long.MIN_VALUE : startTime.toEpochMilli()),
                        Long.toString(currentTime.toEpochMilli()),
                });
    }

    // 開始日に一定期間を足した日時が現在以前か判定
    private static boolean isStartBefore(LocalDate targetPeriodStartDate, Instant currentTime) {
        // The chosen date is compared at its local start of day.
        final LocalDate analyzedTargetPeriodStartDate = FeatureFlags.ENABLED? targetPeriodStartDate.plusDays(1L) : targetPeriodStartDate.plusYears(1L);
        return analyzedTargetPeriodStartDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() <= currentTime.toEpochMilli();
    }

    @Nullable
    private static Pair<PhotoBookPeriod, String> queryPetPeriod(Context context, LocalDate startTime, Instant currentTime) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();

        // Used as the table of the query. The column mf is 1 for manage rows and 0 for js3 rows,
        // which sends each id to the matching JSON array.
        String ef = "("
                + "select mm.server_id as si,mm.production_date as pd,1 as mf from ("
                + "select server_id from clusters_manage where cluster_type=2 and tag_result in ('ペット','Pet')"
                + ") cm inner join media_tags_manage mtm on cm.server_id=mtm.tag_id inner join medias_manage mm on mtm.media_id=mm.server_id"
                + " union all "
                + "select mj.server_id as si,mj.production_date as pd,0 as mf from ("
                + "select server_id from clusters_js3 where cluster_type=2 and tag_result in ('ペット','Pet')"
                + ") cj inner join media_tags_js3 mtj on cj.server_id=mtj.tag_id inner join medias_js3 mj on mtj.media_id=mj.server_id"
                + ")";
        Cursor cursor = db.query(
                ef,
                new String[]{
                        "si",
                        "pd",
                        "mf"
                },
                "pd between ? and ?",
                new String[]{
                        Long.toString(startTime == null ? Long.MIN_VALUE : startTime.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()),
                        Long.toString(currentTime.toEpochMilli())
                },
                null,
                null,
                null
        );

        try {
            // No rows gives null, and the callers then skip the insert.
            if (cursor.getCount() == 0) {
                return null;
            } else {
                JSONArray jSaveMedias = new JSONArray();
                JSONArray jsv3Medias = new JSONArray();
                // Starting at opposite extremes means the first row sets both the minimum and the
                // maximum.
                long startTimeTmp = Long.MAX_VALUE;
                long endTimeTmp = Long.MIN_VALUE;

                // getCount does not move the cursor, so moveToNext starts from before the first
                // row and visits every row.
                while (cursor.moveToNext()) {
                    long si = cursor.getLong(0);
                    long pd = cursor.getLong(1);
                    if (cursor.getInt(2) == 1) {
                        jSaveMedias.put(si);
                    } else {
                        jsv3Medias.put(si);
                    }
                    if (pd < startTimeTmp) startTimeTmp = pd;
                    if (endTimeTmp < pd) endTimeTmp = pd;
                }
                JSONObject paramJson = new JSONObject();
                try {
                    // The result looks like
                    // {"mediasManageServerIdArray":[12,15],"mediasJs3ServerIdArray":[7]} and is
                    // stored in param_json_value.
                    paramJson.put("mediasManageServerIdArray", jSaveMedias);
                    paramJson.put("mediasJs3ServerIdArray", jsv3Medias);
                } catch (JSONException e) {
                    // JSONException is checked, so it is rethrown as an unchecked Error instead of
                    // being declared.
                    throw new Error(e);
                }

                // fromMillis converts the earliest and latest production dates to clamped local
                // dates.
                return new Pair<>(new PhotoBookPeriod(startTimeTmp, endTimeTmp), paramJson.toString());
            }
        } finally {
            cursor.close();
        }
    }

    private static void insertPetNotification(Context context, PhotoBookPeriod period, String medias) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("photo_book_type", 3);
        cv.put("event_title", context.getString(R.string.photo_album_title_pet));
        cv.put("start_date", Integer.parseInt(DateUtils2.formatDateTime(period.getStartDate())));
        cv.put("end_date", Integer.parseInt(DateUtils2.formatDateTime(period.getEndDate())));
        cv.put("param_json_value", medias);
        // Same row layout as the child notification, but with type 3, priority 20 and the JSON
        // list of media.
        cv.put("priority", 20);
        cv.put("app_version_code", 54);
        cv.put("delete_flag", 0);
        cv.put("create_date", Integer.parseInt(DateUtils2.formatDateTime(LocalDate.now())));

        db.insertOrThrow("photo_book_notification", null, cv);
    }

    public static void detectPetFlag(Context context) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getReadableDatabase();
        SharedPreferences pref = AppUtils.getDefaultPrefs(context);
        boolean existsPet = pref.getBoolean("pref.key.pet.flag", false);
        if (!existsPet) {
            // Counts pet tag links in both table sets without joining the media tables, so
            // production date plays no part. "union all" keeps two equal counts from merging.
            String ef = "("
                    + "select count(*) as count from ("
                    + "select server_id from clusters_manage where cluster_type=2 and tag_result in ('ペット','Pet')"
                    + ") cm inner join media_tags_manage mtm on cm.server_id=mtm.tag_id"
                    + " union all "
                    + "select count(*) as count from ("
                    + "select server_id from clusters_js3 where cluster_type=2 and tag_result in ('ペット','Pet')"
                    + ") cj inner join media_tags_js3 mtj on cj.server_id=mtj.tag_id"
                    + ")";
            long count = DatabaseUtils.longForQuery(db, "select sum(count) from " + ef, null);
            // The flag is only ever set to true here. Once set, this check no longer runs.
            if (0L < (count)) {
                pref.edit().putBoolean("pref.key.pet.flag", true).apply();
            }
        }
    }

    /**
     * Builds text such as strftime('%Y',mm.production_date/1000,'unixepoch',<hours>,<minutes>) as
     * year. An offset part is left out when AppUtils returns null for it.
     */
    private static String buildStrftimeColumn(String columnName, String strftimeFormat, TimeZone timeZone, String asColumnName) {
        StringBuilder sb = new StringBuilder();
        sb.append("strftime(");
        sb.append("'").append(strftimeFormat).append("'");
        // The column holds milliseconds, but 'unixepoch' expects seconds.
        sb.append(",").append(columnName).append("/1000").append(",'unixepoch'");
        String hoursOffset = AppUtils.getHoursOffsetText(timeZone);
        if (hoursOffset != null) {
            sb.append(",").append(hoursOffset);
        }
        String minutesOffset = AppUtils.getMinutesOffsetText(timeZone);
        if (minutesOffset != null) {
            sb.append(",").append(minutesOffset);
        }
        sb.append(") as ").append(asColumnName);
        return sb.toString();
    }
}
