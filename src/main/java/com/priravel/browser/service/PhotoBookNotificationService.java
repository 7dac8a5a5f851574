/*
 * Posts at most one photo-book recommendation notification per run and records the next run date.
 * onHandleIntent reads every photo_book_notification row whose delete_flag is 0, ordered by
 * priority and then by end date, latest first. It posts the first row and then sets that row's
 * delete_flag to 1, so the following run moves on to the next row. Finally it stores a future
 * Saturday in the default preferences under pref.key.photo.book.notification.by.next.date; this
 * class never reads that value back.
 */
package com.priravel.browser.service;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.priravel.browser.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.jsbv.photobook.PhotoBookNotification;
import jp.co.milarix.jsbv.service.NotifyingIntentService;

public class PhotoBookNotificationService extends NotifyingIntentService {

    public PhotoBookNotificationService() {
        super("PBNotificationService");
        Log.d("PBNotificationService", "START:コンストラクタ");
        Log.d("PBNotificationService", "  END:コンストラクタ");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("PBNotificationService", "START:onCreate");

        Log.d("PBNotificationService", "  END:onCreate");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        Log.d("PBNotificationService", "START:onHandleIntent");
        PhotoBookNotification notification = null;
        // 通知を取得
        List<PhotoBookNotification> notifications = loadNotifications();
        // Only the top row is shown; the remaining rows stay in the table for later runs.
        if (notifications != null && notifications.size() > 0) {
            notification = notifications.get(0);
            showNotification(notification);
        }
        // 通知を削除
        if (notification != null) {
            deleteNotification(notification.rowId);
        }

        // 次回の通知時刻を算出
        Calendar now = Calendar.getInstance();
        // Produces a Saturday at least a week away, keeping the current time of day. From a
        // Saturday, adding 7 days already lands on a Saturday, giving one week. From a Wednesday,
        // two steps of 7 reach the Wednesday two weeks later, and setting DAY_OF_WEEK then moves
        // within that week: to 17 days out when weeks start on Sunday.
        now.add(Calendar.DAY_OF_MONTH, 7);
        int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
        if (dayOfWeek != Calendar.SATURDAY) {
            now.add(Calendar.DAY_OF_MONTH, 7);
        }
        now.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        long nextTime = now.getTimeInMillis();
        SharedPreferences prefs = AppUtils.getDefaultPrefs(this);
        prefs.edit().putLong("pref.key.photo.book.notification.by.next.date", nextTime).apply();

        Log.d("PBNotificationService", "  END:onHandleIntent");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("PBNotificationService", "START:onDestroy");

        Log.d("PBNotificationService", "  END:onDestroy");
    }

    private void showNotification(PhotoBookNotification notification) {

        // 引数付きでIntent生成
        Intent intentEventDetection = new Intent("ACTION_EVENT_DETECTION");
        intentEventDetection.putExtra("EXTRA_PHOTO_BOOK_ALBUM_TYPE", notification.photoBookType);
        intentEventDetection.putExtra("EXTRA_EVENT_TITLE", notification.eventTitle);
        intentEventDetection.putExtra("EXTRA_START_DATE", notification.startDate);
        intentEventDetection.putExtra("EXTRA_END_DATE", notification.endDate);
        intentEventDetection.putExtra("EXTRA_PARAM_JSON_VALUE", notification.paramJsonValue);
        // Copies the action intent and aims it at PhotoBookMainActivity by class name. SINGLE_TOP
        // lets an instance already on top receive the intent instead of a new one being created.
        Intent intent = new Intent(intentEventDetection);
        intent.setClassName(this, "com.priravel.browser.PhotoBookMainActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        String title = null;
        String text = null;
        // Each of types 1, 2 and 3 picks its own strings. Any other type leaves the title and text
        // null, and the notification is posted without them.
        if (notification.photoBookType == 1) {
            // ベビー向けの通知文言
            title = getString(R.string.notification_recommend_photo_book_baby_title);
            text = getString(R.string.notification_recommend_photo_book_baby_content);
        } else if (notification.photoBookType == 2) {
            // 旅行向けの通知文言
            title = getString(R.string.notification_recommend_photo_book_travel_title);
            String date = Integer.toString(notification.startDate);
            // startDate is read as eight digits in yyyyMMdd form and turned into yyyy/MM/dd. Fewer
            // than eight digits make substring throw.
            date = date.substring(0, 4) + "/" + date.substring(4, 6) + "/" + date.substring(6, 8);
            text = getString(R.string.notification_recommend_photo_book_travel_content, date, notification.eventTitle);
        } else if (notification.photoBookType == 3) {
            // ペット向けの通知文言
            title = getString(R.string.notification_recommend_photo_book_pet_title);
            text = getString(R.string.notification_recommend_photo_book_pet_content);
        }

        // Request code 1 and notify id 1 are fixed, so a new notification replaces the earlier one
        // and its PendingIntent extras instead of stacking.
        PendingIntent pi = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //-- 通知を構築して通知
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id_default")
                .setSmallIcon(R.drawable.ic_stat_jsbv_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setContentIntent(pi).setAutoCancel(true);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
        // ここで設定すると複数行で表示される
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(text);
        bigTextStyle.setSummaryText(text);
        NotificationCompat.BigTextStyle bs = bigTextStyle;

        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        // スマホのノーティフィケーションに出す
        manager.notify(1, bs.build());
    }

    /**
     * Returns an empty list when no row matches. The cursor is closed on every path, and query
     * errors propagate to onHandleIntent.
     */
    private List<PhotoBookNotification> loadNotifications() {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = JsbvSchemaHelper.getInstance(getApplicationContext()).getReadableDatabase();
            String selection = "delete_flag=0";
            String order = "priority DESC, end_date DESC";
            cursor = db.query("photo_book_notification",
                    null, selection, null, null, null, order);

            List<PhotoBookNotification> lst = new ArrayList<PhotoBookNotification>(cursor.getCount());
            while (cursor.moveToNext()) {
                PhotoBookNotification notification = PhotoBookNotification.fromCursor(cursor);
                lst.add(notification);
            }
            return lst;
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Soft delete: the row stays in the table with delete_flag set to 1, which the filter in
     * loadNotifications skips. Returns the number of rows updated.
     */
    private int deleteNotification(long rowId) {
        try {
            SQLiteDatabase db = JsbvSchemaHelper.getInstance(getApplicationContext()).getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("delete_flag", 1);
            String whereClause = "_id = ?";
            String[] whereArgs = new String[]{Long.toString(rowId)};


            int deleteCount = db.update("photo_book_notification", values,
                    whereClause, whereArgs);
            if (deleteCount < 0) {
                throw new RuntimeException("deletePhotoBookNotificationメソッドで削除対象が存在しない削除クエリーが実行されました。");
            }

            return deleteCount;
        } catch (Exception e) {
            throw e;
        }
    }
}
