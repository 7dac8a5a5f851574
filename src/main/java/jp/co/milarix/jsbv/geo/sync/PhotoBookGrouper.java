/*
 * Groups media clusters into photo-book event candidates and manages stored photo-book
 * notifications. groupPhotoBooks loads rows in provider order and walks them once. It extends the
 * current group while each row keeps the previous row's event title and falls on the same or the
 * next local day. Groups reaching minGroupSize become PhotoBookNotification objects in the
 * returned list, which is not written to storage here. insertEvent, hasPhotoBook and countPhotos
 * work directly on the notification and media tables through PhotoBookContentProvider URIs, using
 * type 2 and integer dates from DateUtils2.
 */
package jp.co.milarix.jsbv.geo.sync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.FeatureFlags;
import jp.co.milarix.jsbv.photobook.PhotoBookNotification;
import jp.co.milarix.jsbv.provider.PhotoBookContentProvider;
import jp.co.milarix.util.DateUtils2;

import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneId;

public class PhotoBookGrouper {
	
	/**
	 * 10 rows when FeatureFlags.ENABLED is set, otherwise 50; a group needs at least this many
	 * rows to yield a notification.
	 */
	public static final int minGroupSize = FeatureFlags.ENABLED ? 10 : 50;
	
	public static List<PhotoBookNotification> groupPhotoBooks(Context context) {
		List<EventRow> events = loadProductionEvents(context);
		
		int groupSize = 0;
		List<PhotoBookNotification> notifications = new ArrayList<PhotoBookNotification>();
		
		// A lastTime of 0 means no row has been seen yet, so the first row always takes the else
		// branch and starts the group.
		long lastTime = 0;
		long startTime = 0;
		String lastTitleName = null;
		for (EventRow event : events) {
			// Each row is compared with the previous row, not with the group start, so a chain of
			// same-title rows keeps growing. For example, rows on days 1, 2 and 3 form one group
			// spanning three days, while a jump to day 5 ends it.
			if (lastTime != 0
					&& (!isWithinOneDay(lastTime, event.productionDate)
					|| !event.title.equals(lastTitleName))) {
				// 条件を満たさないのでグループの終了
				if (minGroupSize <= groupSize) {
					insertPhotoBook(notifications, lastTime, lastTitleName, startTime);
				}
				// The current row opens the new group, so counting restarts at 1 and start, end
				// and title all take its values.
				groupSize = 1;
				lastTime = event.productionDate;
				startTime = event.productionDate;
				lastTitleName = event.title;
			} else {
				++groupSize;
				lastTime = event.productionDate;
				if (startTime == 0) {
					startTime = event.productionDate;
				}
				lastTitleName = event.title;
			}
		}
		// 最後のグループ
		if (minGroupSize <= groupSize) {
			insertPhotoBook(notifications, lastTime, lastTitleName, startTime);
		}
		return notifications;
	}

	/**
	 * Builds the notification in memory only, with startTime from the group's first row and
	 * lastTime from its last. The DateUtils2 strings are parsed with Integer.parseInt, so a
	 * non-numeric result would throw out of groupPhotoBooks.
	 */
	private static void insertPhotoBook(List<PhotoBookNotification> notifications, long lastTime, String lastTitleName, long startTime) {
		// フォトブック通知の追加
		PhotoBookNotification notification = new PhotoBookNotification();
		notification.photoBookType = 2;
		notification.eventTitle = lastTitleName;
		notification.startDate = Integer.parseInt(DateUtils2.formatMillis(startTime));
		notification.endDate = Integer.parseInt(DateUtils2.formatMillis(lastTime));
		notification.priority = 10;
		notification.appVersionCode = 54;
		notification.deleteFlag = 0;
		notification.createDate = Integer.parseInt(DateUtils2.formatDateTime(LocalDate.now()));
		notifications.add(notification);
	}
	
	private static class EventRow {
		final long serverId;
		final long productionDate;
		final String title;
		
		private EventRow(long serverId, long productionDate, String title) {
			this.serverId = serverId;
			this.productionDate = productionDate;
			this.title = title;
		}
	}
	
	/**
	 * Any failure during the query or reads is swallowed, and the rows collected so far are
	 * returned, possibly none.
	 */
	private static List<EventRow> loadProductionEvents(Context context) {
		List<EventRow> targets = new ArrayList<PhotoBookGrouper.EventRow>();
        
        Cursor cursor = null;
        
        try {
        
	        cursor = context.getContentResolver().query(PhotoBookContentProvider.clusterWithMediasUri, null, null, null, null);
	        
	        while (cursor != null && cursor.moveToNext()) {
	        	long serverId = cursor.getLong(cursor.getColumnIndex("server_id"));
	        	long productionDate = cursor.getLong(cursor.getColumnIndex("production_date"));
	        	String title = cursor.getString(cursor.getColumnIndex("event_title"));
	        	targets.add(new EventRow(serverId, productionDate, title));
	        }
        
        } catch (Exception e) {
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
		
		return targets;
	}

	/**
	 * Compares calendar dates in the device's default zone, not elapsed hours. For example, 23:00
	 * on one day and 00:30 the next pass, while 00:30 followed by 23:50 two days later fails. A
	 * later row on an earlier date also fails, so out-of-order rows split groups.
	 */
	private static boolean isWithinOneDay(long lastTime, long productionDate) {
		LocalDate time1 = org.threeten.bp.Instant.ofEpochMilli(lastTime).atZone(ZoneId.systemDefault()).toLocalDate();
		LocalDate time2 = org.threeten.bp.Instant.ofEpochMilli(productionDate).atZone(ZoneId.systemDefault()).toLocalDate();
		return time1.isEqual(time2) || time1.plusDays(1).isEqual(time2);
	}
	
	/**
	 * 通知情報を挿入する。
	 */
	public static void insertEvent(Context context, String eventTitle, int startDate, int endDate) {
		// Stores the same constant fields that insertPhotoBook sets in memory. Any exception is
		// swallowed, so callers get no signal of failure.
		try {
			ContentValues values = new ContentValues();
			values.put("photo_book_type", 2);
			values.put("event_title", eventTitle);
			values.put("start_date", startDate);
			values.put("end_date", endDate);
			values.put("priority", 10);
			values.put("app_version_code", 54);
			values.put("delete_flag", 0);
			values.put("create_date", Integer.parseInt(DateUtils2.formatDateTime(LocalDate.now())));
			context.getContentResolver().insert(PhotoBookContentProvider.insertNotificationUri, values);
		} catch(Exception e) {
		}
	}

	/**
	 * フォトブック通知が既に存在するかどうかを確認する。
	 * @return true:既に通知あり
	 */
	public static boolean hasPhotoBook(Context context, int issueDate) {
		Cursor cursor = null;
		try {
			// Matches on start_date and photo book type 2, both passed as strings; any returned
			// row means a notification already exists.
			cursor = context.getContentResolver().query(PhotoBookContentProvider.queryNotificationLimitUri, null, 
					"start_date=? and photo_book_type=?",
					new String[] {Integer.toString(issueDate), Integer.toString(2)}, null);
			if (cursor != null && cursor.moveToFirst()) {
				return true;
			}
		} catch(Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}
	
	/**
	 * 対象期間内の写真の枚数をカウントする。
	 */
	public static int countPhotos(Context context, int startDate, int endDate) {
		Cursor cursor = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			
			// The integer dates are turned back into LocalDate through DateUtils2. An unparseable
			// value throws and the method returns 0.
			LocalDate start = DateUtils2.parseDateTime(Integer.toString(startDate));
			LocalDate end = DateUtils2.parseDateTime(Integer.toString(endDate));
			
			// The range runs from the start of startDate to LocalTime.MAX on endDate in the
			// default zone. SQL between is inclusive, so both whole days count.
			cursor = resolver.query(PhotoBookContentProvider.mediasUri, null, 
					"production_date between ? and ?", 
					new String[] {
						Long.toString(start.atTime(LocalTime.MIN).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()),
						Long.toString(end.atTime(LocalTime.MAX).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()),
					}, null);
			if (cursor != null && cursor.moveToFirst()) {
				// The row count is the photo count. An empty result skips this line and also
				// returns 0.
				return cursor.getCount();
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return 0;
	}
}
