package jp.co.milarix.jsbv.geo.service;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;

@RunWith(RobolectricTestRunner.class)
public class JSBVAccountServiceTest {

	@Before
	public void setUp() throws Exception {
		GeoTestDb.reset();
	}

	@Test
	public void unverifiedAccountTurnsTheCloudFlagsOff() {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver cr = app.getContentResolver();
		PreferenceAccessor.setBoolean(cr, "eulaEnabled", true);
		PreferenceAccessor.setBoolean(cr, "jsCloudChargeEnabled", true);
		PreferenceAccessor.setBoolean(cr, "cloudManagerEnabled", true);
		long before = System.currentTimeMillis();

		Robolectric.buildIntentService(JSBVAccountService.class, new Intent(app, JSBVAccountService.class))
				.create().handleIntent();

		// no charge is taken without a verified companion app
		assertFalse(PreferenceAccessor.getBoolean(cr, "jsCloudChargeEnabled"));
		assertFalse(PreferenceAccessor.getBoolean(cr, "cloudManagerEnabled"));
		assertTrue(PreferenceAccessor.getLong(cr, "lastJSBVserverCheckDate") >= before);
	}
}
