/*
 * Runs the travel-relation service's daily distance action over hand-made moving-distance rows and
 * media rows, then checks the trip photo book it registers. The distance rows form three
 * consecutive days ending three days ago, plus a lone day ending yesterday. One judgment and one
 * photo book are expected, both for the three-day run and named after its farthest day, while the
 * lone day waits. Media rows go straight into medias_manage through the schema helper, so the trip
 * has photos in its date range.
 */
package jp.co.milarix.jsbv.geo.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.geo.provider.TravelRelationProvider;
import jp.co.milarix.jsbv.geo.sync.GeoUtils;
import jp.co.milarix.jsbv.provider.PhotoBookContentProvider;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TravelRelationServiceTest {

	/**
	 * Milliseconds in one day, used to step back whole days from noon.
	 */
	private static final long DAY = 86400000L;

	@Before
	public void setUp() throws Exception {
		GeoTestDb.reset();
	}

	@Test
	public void dailyRunJudgesATripAndRegistersItsPhotoBook() {
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver cr = context.getContentResolver();
		PreferenceAccessor.setBoolean(cr, "positioningEnabled", true);
		Calendar noon = Calendar.getInstance();
		// Pinning the hour at noon keeps whole-day offsets from slipping into a neighbouring date
		// near midnight.
		noon.set(Calendar.HOUR_OF_DAY, 12);
		long now = noon.getTimeInMillis();
		// three far days in a row, ended before yesterday; the farthest day names the trip
		insertDistance(cr, ymd(now - 5 * DAY), 300, "兵庫県");
		// 400 is the largest farthest_distance in the run, which is why the title names this
		// prefecture.
		insertDistance(cr, ymd(now - 4 * DAY), 400, "大阪府");
		insertDistance(cr, ymd(now - 3 * DAY), 350, "京都府");
		// a trip up to yesterday may go on today, so it waits
		insertDistance(cr, ymd(now - DAY), 500, "広島県");
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getWritableDatabase();
		// Fifty media rows one second apart, starting four days ago, all on a day inside the run.
		for (int i = 0; i < 50; i++) {
			ContentValues media = new ContentValues();
			media.put("server_id", i + 1);
			media.put("production_date", now - 4 * DAY + i * 1000L);
			db.insert("medias_manage", null, media);
		}

		Intent intent = new Intent(context, TravelRelationService.class).setAction(TravelRelationService.actionDistanceDaily);
		Robolectric.buildIntentService(TravelRelationService.class, intent).create().handleIntent();

		Cursor c = cr.query(PhotoBookContentProvider.queryNotificationLimitUri, null, "photo_book_type = 2", null, null);
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			// The title is "Trip to " plus the prefecture of the day with the largest
			// farthest_distance, 400.
			assertEquals("Trip to 大阪府", c.getString(c.getColumnIndex("event_title")));
			// Start and end are the first and last days of the three-day run; the lone later day
			// is not included.
			assertEquals(ymd(now - 5 * DAY), c.getInt(c.getColumnIndex("start_date")));
			assertEquals(ymd(now - 3 * DAY), c.getInt(c.getColumnIndex("end_date")));
		} finally {
			c.close();
		}
		// A term_date of 3 matches the three days of the run.
		assertEquals(1, count(cr, TravelRelationProvider.TravelJudgmentTable.VIEW_URI, "notification_target = 0 and term_date = 3"));
		// Only the three judged days are marked travel_check; yesterday's row is not.
		assertEquals(3, count(cr, TravelRelationProvider.MovingDistanceTable.VIEW_URI, "travel_check = 1"));
		// Only one judgment overall, so the day ending yesterday got none.
		assertEquals(1, count(cr, TravelRelationProvider.TravelJudgmentTable.VIEW_URI, null));
	}

	/**
	 * Turns a millisecond time into the integer yyyymmdd form the tables store.
	 */
	private static int ymd(long time) {
		return Integer.parseInt(GeoUtils.formatDateYmd(new Date(time)));
	}

	/**
	 * day_distance is twenty times farthest; for example 300 gives 6000.
	 */
	private static void insertDistance(ContentResolver cr, int yyyymmdd, double farthest, String prefecture) {
		ContentValues values = new ContentValues();
		values.put("yyyymmdd", yyyymmdd);
		values.put("day_distance", farthest * 20);
		values.put("farthest_distance", farthest);
		values.put("country", "JP");
		values.put("prefecture", prefecture);
		cr.insert(TravelRelationProvider.MovingDistanceTable.VIEW_URI, values);
	}

	private static int count(ContentResolver cr, android.net.Uri uri, String selection) {
		Cursor c = cr.query(uri, null, selection, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
