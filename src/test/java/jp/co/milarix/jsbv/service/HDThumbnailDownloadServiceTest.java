/*
 * Runs HDThumbnailDownloadService with the start intent produced by a sync against
 * ReplacementServer, with jscloudProvEnabled set. Each test starts the server, points
 * ServerUrl.PROPERTY at it, sets the preference and runs the sync before the service, in that
 * order. The first test checks that the sync starts this service, that creation posts a foreground
 * notification on channel_id_service, and that handling writes the picture and records the
 * restored flag and time. The second runs the same intent again with the server stopped and checks
 * the saved file keeps its size.
 */
package jp.co.milarix.jsbv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;

import com.priravel.browser.ShadowDeviceIds;

import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.helper.MediaFileHelper;
import jp.co.milarix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceIds.class, instrumentedPackages = "jp.co.milarix.jsbv.client")
public class HDThumbnailDownloadServiceTest {

	/**
	 * tearDown calls stop on this, so each test must assign it.
	 */
	private ReplacementServer server;

	@Before
	public void setUp() throws Exception {
		JsbvTestData.resetDatabase();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		System.clearProperty(ServerUrl.PROPERTY);
	}

	@Test
	public void syncOnAProvDeviceRestoresTheJs3ImagesInHd() throws Exception {
		server = ReplacementServer.start(JSBVSynchronizeServiceTest.DATA, 0);
		System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
		Application app = RuntimeEnvironment.getApplication();
		PreferenceAccessor.setBoolean(app.getContentResolver(), "jscloudProvEnabled", true);

		JSBVSynchronizeServiceTest.sync(app, 1, 2);
		// The intent the sync itself started is reused, so the service runs exactly what the sync
		// asked for.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(HDThumbnailDownloadService.class.getName(), started.getComponent().getClassName());
		// create() alone must already have posted the foreground notification, before handleIntent
		// runs.
		IntentServiceController<HDThumbnailDownloadService> hd =
				Robolectric.buildIntentService(HDThumbnailDownloadService.class, started).create();
		assertEquals("channel_id_service",
				shadowOf(hd.get()).getLastForegroundNotification().getChannelId());
		hd.handleIntent();

		File file = new File(MediaFileHelper.getPictureDirectory("js3-device-1"), "DCIM/IMG_0001.jpg");
		// The written file's length must equal that of the stub the server serves, meaning the
		// whole body was saved.
		assertEquals(new File("stubs/server-files/photo.jpeg").length(), file.length());
		assertEquals(1, PreferenceAccessor.getInt(app.getContentResolver(), "hdImageRestoredStateFlag"));
		assertTrue(PreferenceAccessor.getLong(app.getContentResolver(), "hdImageRestoredTime") > 0);
	}

	@Test
	public void aSavedPictureStaysWhenTheServerCannotBeReached() throws Exception {
		server = ReplacementServer.start(JSBVSynchronizeServiceTest.DATA, 0);
		System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
		Application app = RuntimeEnvironment.getApplication();
		PreferenceAccessor.setBoolean(app.getContentResolver(), "jscloudProvEnabled", true);
		JSBVSynchronizeServiceTest.sync(app, 1, 2);
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(HDThumbnailDownloadService.class, started).create().handleIntent();

		// With the server stopped, the second run cannot download. The picture from the first run
		// must remain at full size.
		server.stop();
		Robolectric.buildIntentService(HDThumbnailDownloadService.class, started).create().handleIntent();
		File file = new File(MediaFileHelper.getPictureDirectory("js3-device-1"), "DCIM/IMG_0001.jpg");
		assertEquals(new File("stubs/server-files/photo.jpeg").length(), file.length());
	}
}
