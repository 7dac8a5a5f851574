/*
 * Checks that the living-area service, run in mode "2", assigns a GPS tag that has no living-area
 * flag to a living-area tile. The test inserts one tag dated today and runs the service
 * synchronously. It then checks the living-area table for that tile and the tag's
 * living_area_flag. The default locale is switched to Japan for each test and restored afterwards,
 * so other tests keep their own locale.
 */
package jp.co.milarix.jsbv.geo.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.Locale;

import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.geo.provider.GeoDBProvider;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.geo.provider.TravelRelationProvider;
import jp.co.milarix.jsbv.geo.sync.GeoUtils;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LivingAreaRelationServiceTest {

	/**
	 * The locale in force before the test, put back in tearDown.
	 */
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
	public void modeTwoTilesTheUnassignedTags() {
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver cr = context.getContentResolver();
		PreferenceAccessor.setBoolean(cr, "positioningEnabled", true);
		// Today's date, written as both the integer yyyymmdd and the ISO 8601 string the tag table
		// keeps.
		Date date = new Date();
		ContentValues tag = new ContentValues();
		tag.put("lat", 35.681236);
		tag.put("lon", 139.767125);
		tag.put("yyyymmdd", Integer.parseInt(GeoUtils.formatDateYmd(date)));
		tag.put("date", GeoUtils.formatIso8601(date));
		// The tag is inserted without living_area_flag; the run is expected to set it to 1.
		cr.insert(GeoDBProvider.GpsTagStore.viewUri, tag);

		Intent intent = new Intent(context, LivingAreaRelationService.class)
				.putExtra("jp.co.milarix.jsbv.EXTRA_GEO_MODE", "2");
		Robolectric.buildIntentService(LivingAreaRelationService.class, intent).create().handleIntent();

		// Exactly one living-area row is expected for the tile the tag's coordinates fall in.
		Cursor c = cr.query(TravelRelationProvider.LivingAreaTable.VIEW_URI, null, "tile_x = 14552 and tile_y = 6451", null, null);
		assertEquals(1, c.getCount());
		c.close();
		c = cr.query(GeoDBProvider.GpsTagStore.viewUri, null, "living_area_flag = 1", null, null);
		assertEquals(1, c.getCount());
		c.close();
	}
}
