/*
 * Drives the home-presumption intent service synchronously over GPS tags inserted through the geo
 * content provider, then checks preferences and the tags' send_location flags. When the account
 * cannot be had, myHomeEnabled goes off and tags stay unsent. With shadowed device ids and a
 * replacement server loaded from stubs/server-data.json, the unsent tag is uploaded and marked
 * sent. With positioning off, sent tags and the pre-place counters are reset.
 */
package jp.co.milarix.jsbv.geo.service;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.priravel.browser.ShadowDeviceIds;

import java.io.File;

import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.geo.provider.GeoDBProvider;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class HomePresumptionServiceTest {

	@Before
	public void setUp() throws Exception {
		GeoTestDb.reset();
	}

	@Test
	public void unverifiedAccountStopsBeforeTagsAreSent() {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		PreferenceAccessor.setBoolean(cr, "positioningEnabled", true);
		PreferenceAccessor.setBoolean(cr, "myHomeEnabled", true);
		// The one unsent tag is what the service would upload if it went that far.
		insertTag(cr, 0);

		Robolectric.buildIntentService(HomePresumptionService.class, new Intent(app, HomePresumptionService.class))
				.create().handleIntent();

		// the home list needs the account, which the unverified companion app does not give
		assertFalse(PreferenceAccessor.getBoolean(cr, "myHomeEnabled"));
		// The tag is still unsent and the counter still 0, so nothing was uploaded.
		assertEquals(1, countTags(cr, "send_location = 0"));
		assertEquals(0, PreferenceAccessor.getInt(cr, "createPrePlaceHomeCount"));
	}

	@Test
	@Config(shadows = ShadowDeviceIds.class)
	public void unsentTagsAreUploadedAsPrePlacesAndMarkedSent() throws Exception {
		// A server per test; the finally block stops it and clears the URL property so later tests
		// are not routed to it.
		ReplacementServer server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
		System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
		try {
			Application app = RuntimeEnvironment.getApplication();
			ContentResolver cr = app.getContentResolver();
			PreferenceAccessor.setBoolean(cr, "positioningEnabled", true);
			insertTag(cr, 0);

			Robolectric.buildIntentService(HomePresumptionService.class, new Intent(app, HomePresumptionService.class))
					.create().handleIntent();

			assertEquals(1, countTags(cr, "send_location = 1"));
			// The counter rises by one for the one uploaded tag.
			assertEquals(1, PreferenceAccessor.getInt(cr, "createPrePlaceHomeCount"));
			// the server presumed its home from the uploaded place
			assertEquals(139.767125, JsbvClient.fetchPreHome(app).second.lon, 1e-6);
		} finally {
			server.stop();
			System.clearProperty(ServerUrl.PROPERTY);
		}
	}

	@Test
	public void positioningOffStartsThePresumptionOver() {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		// A sent tag and nonzero counters; positioningEnabled is not set in this test, and the run
		// is expected to undo all three.
		insertTag(cr, 1);
		PreferenceAccessor.setInt(cr, "createPrePlaceHomeCount", 10);
		PreferenceAccessor.setLong(cr, "lastCreatePrePlaceHome", 1714523405000L);

		Robolectric.buildIntentService(HomePresumptionService.class, new Intent(app, HomePresumptionService.class))
				.create().handleIntent();

		// The tag goes back to unsent, and both pre-place counters return to 0.
		assertEquals(1, countTags(cr, "send_location = 0"));
		assertEquals(0, PreferenceAccessor.getInt(cr, "createPrePlaceHomeCount"));
		assertEquals(0, PreferenceAccessor.getLong(cr, "lastCreatePrePlaceHome"));
	}

	/**
	 * Inserts one tag at a fixed coordinate and time; sent goes into send_location, read by the
	 * tests as 0 for unsent and 1 for sent.
	 */
	private static void insertTag(ContentResolver cr, int sent) {
		ContentValues tag = new ContentValues();
		tag.put("lat", 35.681236);
		tag.put("lon", 139.767125);
		tag.put("yyyymmdd", 20240501);
		tag.put("hhmmss", 93005);
		tag.put("send_location", sent);
		cr.insert(GeoDBProvider.GpsTagStore.viewUri, tag);
	}

	/**
	 * Counts tags matching a raw SQL selection on the tag view; the finally block closes the
	 * cursor even if getCount throws.
	 */
	private static int countTags(ContentResolver cr, String selection) {
		Cursor c = cr.query(GeoDBProvider.GpsTagStore.viewUri, null, selection, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}
}
