/*
 * Runs the account intent service synchronously and checks which cloud and feature preferences it
 * rewrites. Without a verified companion app, it turns the charge and cloud-manager flags off but
 * still records the server check time. With a replacement server, shadowed device ids and the
 * backup app installed, it copies the account's feature settings into preferences while the charge
 * flag stays off. Timestamps are compared with a time taken just before the run, so they need only
 * be at or after it.
 */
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
import org.robolectric.annotation.Config;

import com.priravel.browser.ShadowDeviceIds;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.co.milarix.backup.provider.BackupAppInstaller;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.server.ReplacementServer;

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
		// eulaEnabled is set before the run in both tests. The two cloud flags start on, so
		// turning them off is visible.
		PreferenceAccessor.setBoolean(cr, "eulaEnabled", true);
		PreferenceAccessor.setBoolean(cr, "jsCloudChargeEnabled", true);
		PreferenceAccessor.setBoolean(cr, "cloudManagerEnabled", true);
		long before = System.currentTimeMillis();

		Robolectric.buildIntentService(JSBVAccountService.class, new Intent(app, JSBVAccountService.class))
				.create().handleIntent();

		// no charge is taken without a verified companion app
		assertFalse(PreferenceAccessor.getBoolean(cr, "jsCloudChargeEnabled"));
		assertFalse(PreferenceAccessor.getBoolean(cr, "cloudManagerEnabled"));
		// The check time is written even though verification failed.
		assertTrue(PreferenceAccessor.getLong(cr, "lastJSBVserverCheckDate") >= before);
	}

	@Test
	@Config(shadows = ShadowDeviceIds.class)
	public void accountSettingsAreMirroredWhileTheChargeStaysOff() throws Exception {
		// Server data comes from the shared stub file; the finally block stops the server and
		// clears the property.
		ReplacementServer server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
		System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
		try {
			Application app = RuntimeEnvironment.getApplication();
			// The companion app is installed here, yet the charge flag asserted below still ends
			// up off.
			BackupAppInstaller.install(app);
			ContentResolver cr = app.getContentResolver();
			PreferenceAccessor.setBoolean(cr, "eulaEnabled", true);
			long before = System.currentTimeMillis();

			Robolectric.buildIntentService(JSBVAccountService.class, new Intent(app, JSBVAccountService.class))
					.create().handleIntent();

			// account 1001 has geo and recognition on; the companion app is not verified, so no charge
			assertTrue(PreferenceAccessor.getBoolean(cr, "positioningEnabled"));
			assertTrue(PreferenceAccessor.getBoolean(cr, "pickupEnabled"));
			assertTrue(PreferenceAccessor.getBoolean(cr, "cloudManagerEnabled"));
			assertFalse(PreferenceAccessor.getBoolean(cr, "jsCloudChargeEnabled"));
			// This case checks lastDataBoxCheckDate, not the lastJSBVserverCheckDate of the
			// unverified case.
			assertTrue(PreferenceAccessor.getLong(cr, "lastDataBoxCheckDate") >= before);
		} finally {
			server.stop();
			System.clearProperty(ServerUrl.PROPERTY);
		}
	}
}
