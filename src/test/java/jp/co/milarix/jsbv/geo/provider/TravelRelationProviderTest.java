/*
 * Writes to the four travel tables of TravelRelationProvider through their view URIs and counts
 * rows back with a small query helper. living_area takes inserts, but an update there affects no
 * row. living_area_fixed rows can be deleted, moving_distance rows get travel_check 0 by default,
 * and a travel_judgment row's notification_target is updated by _id. The counts at the end confirm
 * each effect after all the writes are done.
 */
package jp.co.milarix.jsbv.geo.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.milarix.jsbv.geo.GeoTestDb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class TravelRelationProviderTest {

	@Before
	public void setUp() throws Exception {
		GeoTestDb.reset();
	}

	@Test
	public void fourTravelTablesAreWrittenAndReadBack() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

		ContentValues area = new ContentValues();
		area.put("tile_x", 14552);
		area.put("tile_y", 6451);
		area.put("zoom_level", 14);
		area.put("yyyymmdd", 20240501);
		assertNotNull(cr.insert(TravelRelationProvider.LivingAreaTable.VIEW_URI, area));
		// living_area has no update route
		assertEquals(0, cr.update(TravelRelationProvider.LivingAreaTable.VIEW_URI, area, null, null));

		ContentValues fixed = new ContentValues();
		fixed.put("tile_x", 14552);
		fixed.put("tile_y", 6451);
		assertNotNull(cr.insert(TravelRelationProvider.LivingAreaFixedTable.VIEW_URI, fixed));
		// Deleting with no selection removes every fixed row. The one inserted above gives a
		// result of 1, and later a query count of 0.
		assertEquals(1, cr.delete(TravelRelationProvider.LivingAreaFixedTable.VIEW_URI, null, null));

		ContentValues distance = new ContentValues();
		distance.put("yyyymmdd", 20240501);
		distance.put("day_distance", 8000.0);
		distance.put("farthest_distance", 400.0);
		assertNotNull(cr.insert(TravelRelationProvider.MovingDistanceTable.VIEW_URI, distance));

		ContentValues judgment = new ContentValues();
		judgment.put("start_date", 20240501);
		judgment.put("end_date", 20240503);
		judgment.put("event_name", "Trip");
		judgment.put("notification_target", 1);
		Uri row = cr.insert(TravelRelationProvider.TravelJudgmentTable.VIEW_URI, judgment);
		ContentValues done = new ContentValues();
		done.put("notification_target", 0);
		// The new row's _id comes from the last segment of the returned URI.
		assertEquals(1, cr.update(TravelRelationProvider.TravelJudgmentTable.VIEW_URI, done, "_id = ?",
				new String[] { row.getLastPathSegment() }));

		assertEquals(1, count(cr, TravelRelationProvider.LivingAreaTable.VIEW_URI, "tile_x = 14552"));
		assertEquals(0, count(cr, TravelRelationProvider.LivingAreaFixedTable.VIEW_URI, null));
		// travel_check starts at 0
		assertEquals(1, count(cr, TravelRelationProvider.MovingDistanceTable.VIEW_URI, "travel_check = 0"));
		assertEquals(1, count(cr, TravelRelationProvider.TravelJudgmentTable.VIEW_URI, "notification_target = 0"));
	}

	/**
	 * Returns the row count of a query, closing the cursor even when getCount throws; a null
	 * selection counts every row.
	 */
	private static int count(ContentResolver cr, Uri uri, String selection) {
		Cursor c = cr.query(uri, null, selection, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
