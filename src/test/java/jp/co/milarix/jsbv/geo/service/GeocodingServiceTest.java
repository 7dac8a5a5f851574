/*
 * Runs the geocoding intent service against a local replacement server, whose JSON file gives
 * place names per tile, and checks what lands in the geo database. Each test writes that file into
 * a temporary folder, starts the server and points the client at it through a system property.
 * tearDown clears the property and then stops the server. The service is driven synchronously
 * through Robolectric with mode "4". Results are read by joining photo_geo rows to tile_cache, or
 * by reading tile_cache alone.
 */
package jp.co.milarix.jsbv.geo.service;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.geo.database.GeoDatabaseHelper;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeocodingServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Null unless a test starts a server; kept in a field so tearDown can stop it even when an
	 * assertion fails first.
	 */
	private ReplacementServer server;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, because the request and row counts asserted below must not carry
		// over from an earlier test.
		GeoTestDb.reset();
	}

	@After
	public void tearDown() throws Exception {
		// Cleared first, so no later test is routed to a stopped server through a leftover base
		// URL.
		System.clearProperty(ServerUrl.PROPERTY);
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void placeNamesOfTheFixTileAreFetchedOnceThenTakenFromTheCache() throws Exception {
		File data = folder.newFile("server.json");
		// One tile entry with a lower-case country code; the assertion below expects it cached as
		// upper-case JP.
		Files.write(data.toPath(), "{\"geo\":[{\"x\":14552,\"y\":6451,\"countryCode\":\"jp\",\"admin1\":\"東京都\",\"admin2\":\"千代田区\"}]}"
				.getBytes(StandardCharsets.UTF_8));
		server = ReplacementServer.start(data, 0);
		// The client takes its base URL from this property, so the service's lookup goes to the
		// local server.
		System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		PreferenceAccessor.setBoolean(app.getContentResolver(), "positioningEnabled", true);

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(35.681236);
		fix.setLongitude(139.767125);
		Intent intent = new Intent(app, GeocodingService.class)
				.putExtra("jp.co.milarix.jsbv.EXTRA_GEO_MODE", "4")
				.putExtra("jp.co.milarix.jsbv.EXTRA_GEO_POSITIONED_LOCATION", fix);
		// First run uses the explicit location fix, which falls in the tile the server lists, so
		// names are fetched and cached.
		Robolectric.buildIntentService(GeocodingService.class, intent).create().handleIntent();
		// without a passed fix, a fix of the last three minutes is used
		PreferenceAccessor.setLong(app.getContentResolver(), "lastLocationFixedDate", System.currentTimeMillis());
		PreferenceAccessor.setDouble(app.getContentResolver(), "lastLocationFixedLatitude", 35.6813);
		PreferenceAccessor.setDouble(app.getContentResolver(), "lastLocationFixedLongitude", 139.7672);
		// Reusing the same intent with the extra removed means the second run differs only in
		// where its location comes from.
		intent.removeExtra("jp.co.milarix.jsbv.EXTRA_GEO_POSITIONED_LOCATION");
		Robolectric.buildIntentService(GeocodingService.class, intent).create().handleIntent();

		// One request over two runs shows the second lookup was answered from tile_cache.
		assertEquals(1, server.requests().size());
		SQLiteDatabase db = GeoDatabaseHelper.getInstance(app).getReadableDatabase();
		// Both runs write rows under the same photo_id, and ordering by _id puts the explicit fix
		// first and the stored one second.
		Cursor c = db.rawQuery("select b.country, b.prefecture, b.city, a.zoom_level, a.lat from photo_geo a inner join tile_cache b"
				+ " on a.tile_x = b.tile_x and a.tile_y = b.tile_y where a.photo_id = ? order by a._id", new String[] { "GEO_LOCALE_PICTUREPATH" });
		try {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals("JP", c.getString(0));
			assertEquals("東京都", c.getString(1));
			assertEquals("千代田区", c.getString(2));
			assertEquals(14, c.getInt(3));
			c.moveToNext();
			// The second row keeps the stored latitude 35.6813, not the first run's 35.681236.
			assertEquals(35.6813, c.getDouble(4), 1e-9);
		} finally {
			c.close();
		}
	}

	@Test
	public void aTileWithoutCountryIsCachedWithAnEmptyCountry() throws Exception {
		// a tile out at sea has no country
		File data = folder.newFile("server.json");
		// Country, prefecture and city are all null in the server's answer.
		Files.write(data.toPath(), "{\"geo\":[{\"x\":14552,\"y\":6451,\"countryCode\":null,\"admin1\":null,\"admin2\":null}]}"
				.getBytes(StandardCharsets.UTF_8));
		server = ReplacementServer.start(data, 0);
		System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		PreferenceAccessor.setBoolean(app.getContentResolver(), "positioningEnabled", true);

		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(35.681236);
		fix.setLongitude(139.767125);
		Intent intent = new Intent(app, GeocodingService.class)
				.putExtra("jp.co.milarix.jsbv.EXTRA_GEO_MODE", "4")
				.putExtra("jp.co.milarix.jsbv.EXTRA_GEO_POSITIONED_LOCATION", fix);
		Robolectric.buildIntentService(GeocodingService.class, intent).create().handleIntent();

		// A single row shows the null answer is cached rather than dropped, with the country
		// stored as an empty string instead of null.
		Cursor c = GeoDatabaseHelper.getInstance(app).getReadableDatabase().rawQuery("select country from tile_cache", null);
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("", c.getString(0));
		} finally {
			c.close();
		}
	}
}
