/*
 * Checks TravelDistanceCalculator's per-day moving-distance rows. For past days with tiled tags,
 * it sums the tags' distances from the stored home. It keeps only days whose sum passes 7500, with
 * a reverse-geocoded country and prefecture, and moves summed tags from living_area_flag 1 to 2. A
 * replacement server answers the reverse-geocoder requests: the first test gives it a place list,
 * and the second maps the geocoder path to a plain-text file. Home comes from preferences, and
 * times are anchored at noon today.
 */
package jp.co.milarix.jsbv.geo.travel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.geo.provider.GeoDBProvider;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.geo.provider.TravelRelationProvider;
import jp.co.milarix.jsbv.geo.sync.GeoUtils;
import jp.co.milarix.server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TravelDistanceCalculatorTest {

	private static final long DAY = 86400000L;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Null unless a test starts a server; tearDown checks it before stopping.
	 */
	private ReplacementServer server;

	@Before
	public void setUp() throws Exception {
		GeoTestDb.reset();
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty(ServerUrl.PROPERTY);
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void longDaysAreSummedFromHomeAndShortDaysWait() throws Exception {
		// the reverse geocoder answers with the address of the nearest place
		File data = folder.newFile("server.json");
		// The place's prefecture field joins prefecture and city, and the test expects only 大阪府 to
		// be stored.
		Files.write(data.toPath(), "{\"places\":[{\"lat\":34.7,\"lon\":135.5,\"country\":\"日本\",\"prefecture\":\"大阪府大阪市北区\"}]}"
				.getBytes(StandardCharsets.UTF_8));
		server = ReplacementServer.start(data, 0);
		System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver cr = context.getContentResolver();
		PreferenceAccessor.setBoolean(cr, "myHomeEnabled", true);
		PreferenceAccessor.setDouble(cr, "myHomeLatitude", 35.681236);
		PreferenceAccessor.setDouble(cr, "myHomeLongitude", 139.767125);
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		// Noon keeps the whole-day steps below on the intended dates.
		long now = noon.getTimeInMillis();
		// 20 tags in Osaka, about 400 km from home: over 7500 in sum
		for (int i = 0; i < 20; i++) {
			// Twenty tags a minute apart on one day, each about 403 km from home, sum to about 20
			// × 403 ≈ 8060, which is over 7500.
			insertTiledTag(cr, 34.702485, 135.495951, now - 3 * DAY + i * 60000);
		}
		// a day near home stays below 7500, and today is not summed yet
		insertTiledTag(cr, 35.689634, 139.700566, now - 2 * DAY);
		// Stamped now, so it falls on the date passed to the calculator, which is not summed.
		insertTiledTag(cr, 34.702485, 135.495951, now);

		new TravelDistanceCalculator(context).calculateDayDistances(new Date(now));

		Cursor c = cr.query(TravelRelationProvider.MovingDistanceTable.VIEW_URI, null, null, null, null);
		try {
			// Only the long day gives a row.
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(Integer.parseInt(GeoUtils.formatDateYmd(new Date(now - 3 * DAY))), c.getInt(c.getColumnIndex("yyyymmdd")));
			double farthest = c.getDouble(c.getColumnIndex("farthest_distance"));
			// Within 5 of 403 for the straight-line distance from home to the Osaka tags.
			assertEquals(403, farthest, 5);
			// All twenty tags sit at one point, so the day's sum is exactly twenty times the
			// farthest.
			assertEquals(20 * farthest, c.getDouble(c.getColumnIndex("day_distance")), 1e-6);
			assertEquals("日本", c.getString(c.getColumnIndex("country")));
			assertEquals("大阪府", c.getString(c.getColumnIndex("prefecture")));
		} finally {
			c.close();
		}
		// The twenty summed tags are now flag 2. The near-home tag and today's tag remain at 1.
		assertEquals(20, countTags(cr, 2));
		assertEquals(2, countTags(cr, 1));
	}

	@Test
	public void aLongDayIsSavedWithoutPlaceWhenTheGeocoderAnswersNoXml() throws Exception {
		// the reverse geocoder answers 200 with a plain-text page
		File page = folder.newFile("busy.txt");
		Files.write(page.toPath(), "Service busy".getBytes(StandardCharsets.UTF_8));
		File data = folder.newFile("server.json");
		// Routes the reverse-geocoder path to the text file, so the lookup gets a 200 response
		// that is not XML.
		Files.write(data.toPath(), "{\"files\":{\"map.yahooapis.jp/geoapi/V1/reverseGeoCoder\":\"busy.txt\"}}"
				.getBytes(StandardCharsets.UTF_8));
		server = ReplacementServer.start(data, 0);
		System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver cr = context.getContentResolver();
		PreferenceAccessor.setBoolean(cr, "myHomeEnabled", true);
		PreferenceAccessor.setDouble(cr, "myHomeLatitude", 35.681236);
		PreferenceAccessor.setDouble(cr, "myHomeLongitude", 139.767125);
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		long now = noon.getTimeInMillis();
		for (int i = 0; i < 20; i++) {
			insertTiledTag(cr, 34.702485, 135.495951, now - 3 * DAY + i * 60000);
		}

		// Same long Osaka day as the first test, but the place answer cannot be read.
		new TravelDistanceCalculator(context).calculateDayDistances(new Date(now));

		Cursor c = cr.query(TravelRelationProvider.MovingDistanceTable.VIEW_URI, null, null, null, null);
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			// The row is still written, with country and prefecture left null rather than empty.
			assertNull(c.getString(c.getColumnIndex("country")));
			assertNull(c.getString(c.getColumnIndex("prefecture")));
		} finally {
			c.close();
		}
		// The tags are still marked as summed, although no place was found.
		assertEquals(20, countTags(cr, 2));
	}

	/**
	 * Inserts a tag with living_area_flag already 1, the state the calculator sums from; summed
	 * tags go to 2.
	 */
	private static void insertTiledTag(ContentResolver cr, double lat, double lon, long time) {
		Date date = new Date(time);
		ContentValues values = new ContentValues();
		values.put("lat", lat);
		values.put("lon", lon);
		values.put("yyyymmdd", Integer.parseInt(GeoUtils.formatDateYmd(date)));
		values.put("hhmmss", Integer.parseInt(GeoUtils.formatTime(date)));
		values.put("date", GeoUtils.formatIso8601(date));
		values.put("living_area_flag", 1);
		cr.insert(GeoDBProvider.GpsTagStore.viewUri, values);
	}

	/**
	 * Counts tags with a given flag, passing the flag as a bound argument.
	 */
	private static int countTags(ContentResolver cr, int flag) {
		Cursor c = cr.query(GeoDBProvider.GpsTagStore.viewUri, null, "living_area_flag = ?",
				new String[] { String.valueOf(flag) }, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
