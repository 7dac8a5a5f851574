/*
 * Writes a GPS tag row through GeoDBProvider's gps_tag view URI, updates its living area flag by
 * _id, and reads it back by that flag. The checks cover the stored values and the default columns.
 * The raw gps_tag path is refused with a null insert result.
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
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class GeoDBProviderTest {

	@Before
	public void setUp() throws Exception {
		GeoTestDb.reset();
	}

	@Test
	public void gpsTagRowsAreWrittenUpdatedAndReadThroughTheView() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("lat", 35.681236);
		values.put("lon", 139.767125);
		// Date and time are stored as integers in yyyymmdd and hhmmss form, so 93005 means
		// 09:30:05.
		values.put("yyyymmdd", 20240501);
		values.put("hhmmss", 93005);
		values.put("accuracy", 12.5);
		Uri row = cr.insert(GeoDBProvider.GpsTagStore.viewUri, values);
		assertNotNull(row);
		// only gps_tag/view is served
		assertNull(cr.insert(Uri.parse("content://jp.co.milarix.jsbv.geo.dbprovider/gps_tag"), values));

		ContentValues flag = new ContentValues();
		flag.put("living_area_flag", 1);
		// The row's _id is taken from the last segment of the inserted URI, and exactly one
		// updated row is expected.
		assertEquals(1, cr.update(GeoDBProvider.GpsTagStore.viewUri, flag, "_id = ?",
				new String[] { row.getLastPathSegment() }));

		Cursor c = cr.query(GeoDBProvider.GpsTagStore.viewUri, null, "living_area_flag = ?", new String[] { "1" }, null);
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(139.767125, c.getDouble(c.getColumnIndex("lon")), 1e-9);
			assertEquals(12.5, c.getDouble(c.getColumnIndex("accuracy")), 1e-9);
			// new tags are unsent and not skipped, which HomePresumptionService selects
			assertEquals(0, c.getInt(c.getColumnIndex("send_location")));
			assertEquals(0, c.getInt(c.getColumnIndex("skip_flg")));
		} finally {
			c.close();
		}
	}
}
