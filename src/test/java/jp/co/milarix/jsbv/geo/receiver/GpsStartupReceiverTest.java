/*
 * Sends BOOT_COMPLETED with location permission granted, EULA and positioning enabled and the
 * network provider on, then feeds location fixes and checks what follows. The first fix is stored
 * as a gps tag row and saved as the last fixed date and position in preferences. It also starts
 * the account, geocoding, living area, home presumption and daily distance services. A second fix
 * 20 minutes later the same day moves the earlier date to justBeforeLocationFixedDate and starts
 * only the geocoding service. The main looper is idled after the broadcast and after each fix,
 * since delivery runs on it.
 */
package jp.co.milarix.jsbv.geo.receiver;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.geo.provider.GeoDBProvider;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.geo.service.GeocodingService;
import jp.co.milarix.jsbv.geo.service.TravelRelationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GpsStartupReceiverTest {

	@Before
	public void setUp() throws Exception {
		GeoTestDb.reset();
	}

	@Test
	public void bootStartsRecordingFixesAndTheGeoServices() {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		// Permission, both preferences and the enabled network provider are all set before the
		// broadcast so the boot handling sees them.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		PreferenceAccessor.setBoolean(cr, "eulaEnabled", true);
		PreferenceAccessor.setBoolean(cr, "positioningEnabled", true);
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		// Runs the queued broadcast so that whatever it sets up is in place before a fix is
		// simulated.
		shadowOf(Looper.getMainLooper()).idle();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(35.681236);
		fix.setLongitude(139.767125);
		fix.setAccuracy(20f);
		// Pinning the hour to noon keeps the fix 20 minutes later on the same calendar day.
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		fix.setTime(noon.getTimeInMillis());
		shadowOf(lm).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		Cursor c = cr.query(GeoDBProvider.GpsTagStore.viewUri, null, null, null, null);
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(35.681236, c.getDouble(c.getColumnIndex("lat")), 1e-9);
			assertEquals(20.0, c.getDouble(c.getColumnIndex("accuracy")), 1e-9);
		} finally {
			c.close();
		}
		assertEquals(fix.getTime(), PreferenceAccessor.getLong(cr, "lastLocationFixedDate"));
		assertEquals(139.767125, PreferenceAccessor.getDouble(cr, "lastLocationFixedLongitude"), 1e-9);

		List<String> started = new ArrayList<String>();
		Intent intent;
		// Drains every started service intent, recording class, action and the geo mode extra, so
		// the checks below do not depend on start order. The geocoding intent must also carry the
		// fix.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			started.add(intent.getComponent().getShortClassName() + " " + intent.getAction()
					+ " " + intent.getStringExtra("jp.co.milarix.jsbv.EXTRA_GEO_MODE"));
			if (GeocodingService.class.getName().equals(intent.getComponent().getClassName())) {
				Location passed = intent.getParcelableExtra("jp.co.milarix.jsbv.EXTRA_GEO_POSITIONED_LOCATION");
				assertEquals(139.767125, passed.getLongitude(), 1e-9);
			}
		}
		assertTrue(started.toString(), started.contains("jp.co.milarix.jsbv.geo.service.JSBVAccountService null null"));
		assertTrue(started.toString(), started.contains("jp.co.milarix.jsbv.geo.service.GeocodingService null 4"));
		assertTrue(started.toString(), started.contains("jp.co.milarix.jsbv.geo.service.LivingAreaRelationService null 2"));
		assertTrue(started.toString(), started.contains("jp.co.milarix.jsbv.geo.service.HomePresumptionService null null"));
		assertTrue(started.toString(), started.contains("jp.co.milarix.jsbv.geo.service.TravelRelationService "
				+ TravelRelationService.actionDistanceDaily + " null"));

		// a later fix of the same day keeps the one before and starts only the geocoding
		Location next = new Location(fix);
		// The looper clock and the elapsed realtime both move on 20 minutes, so the new fix is
		// newer than the first by both measures.
		next.setTime(fix.getTime() + 20 * 60 * 1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(20));
		next.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(next);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fix.getTime(), PreferenceAccessor.getLong(cr, "justBeforeLocationFixedDate"));
		// The queue was drained above, so this intent and the null after it show that the second
		// fix started exactly one service.
		assertEquals(GeocodingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(null, shadowOf(app).getNextStartedService());
	}
}
