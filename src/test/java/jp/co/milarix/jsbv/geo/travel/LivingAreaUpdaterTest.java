/*
 * Checks LivingAreaUpdater's rebuild of living-area tiles from GPS tags and the fixed-tile list it
 * leaves behind. Tags at Tokyo and Osaka coordinates, of different ages, are inserted, and
 * updateGpsTagAreas runs once. The test then reads the living-area rows, the tags'
 * living_area_flag, the fixed tiles from LivingAreaFixedStore and the lastLivingAreaFixedDate
 * preference. The default locale is set to Japan for the test and restored after it.
 */
package jp.co.milarix.jsbv.geo.travel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.geo.model.LivingAreaFixedInfo;
import jp.co.milarix.jsbv.geo.provider.GeoDBProvider;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.geo.provider.TravelRelationProvider;
import jp.co.milarix.jsbv.geo.sync.GeoUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LivingAreaUpdaterTest {

	private static final long DAY = 86400000L;
	private Locale locale;

	@Before
	public void setUp() throws Exception {
		GeoTestDb.reset();
		locale = Locale.getDefault();
		Locale.setDefault(Locale.JAPAN);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	@Test
	public void tagsAreTiledAndTheBusiestRecentTilesFixed() {
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver cr = context.getContentResolver();
		long now = System.currentTimeMillis();
		// Osaka 40 days ago lies outside the 30-day window of the rebuild
		insertTag(cr, 34.702485, 135.495951, now - 40 * DAY);
		// Two Tokyo tags a minute apart two days ago and one Osaka tag yesterday all lie inside
		// the window.
		insertTag(cr, 35.681236, 139.767125, now - 2 * DAY);
		insertTag(cr, 35.681236, 139.767125, now - 2 * DAY + 60000);
		insertTag(cr, 34.702485, 135.495951, now - DAY);

		new LivingAreaUpdater(context).updateGpsTagAreas();

		// Two rows for each tile, one per tag, so the 40-day-old Osaka tag is tiled too even
		// though it is outside the window.
		assertEquals(2, count(cr, "tile_x = 14552 and tile_y = 6451 and zoom_level = 14"));
		assertEquals(2, count(cr, "tile_x = 14358 and tile_y = 6506 and zoom_level = 14"));
		Cursor c = cr.query(GeoDBProvider.GpsTagStore.viewUri, null, "living_area_flag = 1", null, null);
		// All four tags are flagged, the old one included.
		assertEquals(4, c.getCount());
		c.close();

		ArrayList<LivingAreaFixedInfo> fixed = new LivingAreaFixedStore(context).queryFixedTiles();
		// Both tiles are fixed. Tokyo, with two recent tags, comes before Osaka, which has one
		// recent tag.
		assertEquals(2, fixed.size());
		assertEquals(14552, fixed.get(0).getTileX());
		assertEquals(14358, fixed.get(1).getTileX());
		// The fix date is stamped at or after the test's start time.
		assertTrue(PreferenceAccessor.getLong(cr, "lastLivingAreaFixedDate") >= now);
	}

	/**
	 * Writes a tag whose date fields all come from one time, in the three forms the tag table
	 * keeps. It is package-private, so other tests in this package can reach it.
	 */
	static void insertTag(ContentResolver cr, double lat, double lon, long time) {
		Date date = new Date(time);
		ContentValues values = new ContentValues();
		values.put("lat", lat);
		values.put("lon", lon);
		// Both formatters use the default locale set in setUp.
		values.put("yyyymmdd", Integer.parseInt(GeoUtils.formatDateYmd(date)));
		values.put("hhmmss", Integer.parseInt(GeoUtils.formatTime(date)));
		values.put("date", GeoUtils.formatIso8601(date));
		cr.insert(GeoDBProvider.GpsTagStore.viewUri, values);
	}

	private static int count(ContentResolver cr, String selection) {
		Cursor c = cr.query(TravelRelationProvider.LivingAreaTable.VIEW_URI, null, selection, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
