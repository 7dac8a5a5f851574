/*
 * Robolectric tests that run MediaDownloadService synchronously through Robolectric's
 * intent-service controller and read the downloaded paths from the last broadcast the service
 * sends. Each test starts from a reset database. The first test installs the companion app through
 * BackupAppInstaller and also checks the path stored in the media row. The second points
 * ServerUrl.PROPERTY at a local ReplacementServer, and tearDown clears that property again. It
 * counts completion notifications to show that an image the server lacks is neither listed nor
 * announced.
 */
package jp.co.milarix.jsbv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.backup.provider.BackupAppInstaller;
import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.R;
import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Resetting before every test means rows inserted by one test can never satisfy another
		// test's query.
		JsbvTestData.resetDatabase();
	}

	@After
	public void tearDown() throws Exception {
		// The server test sets this JVM-wide system property; clearing it after every test keeps
		// that local address out of later tests.
		System.clearProperty(ServerUrl.PROPERTY);
	}

	@Test
	public void theCompanionAppDownloadsAndTheRowKeepsThePath() {
		BackupAppInstaller.install(app);
		// Creates the row with server id 4001 that js3Media(4001) below refers to; the query at
		// the end reads downloaded_path from this row.
		JsbvTestData.media(app.getContentResolver(), true, 4001, 1700000000000L);

		// One item is requested, so exactly one path is expected back, and that file must exist on
		// disk.
		List<String> paths = download(0, js3Media(4001));
		assertEquals(1, paths.size());
		assertTrue(new File(paths.get(0)).exists());
		// The broadcast path and the stored column must be the same string, not just name the same
		// file.
		assertEquals(paths.get(0), JSBVSynchronizeServiceTest.one(
				JsbvSchemaHelper.getInstance(app).getReadableDatabase(),
				"select downloaded_path from medias_js3 where server_id = 4001"));
	}

	@Test
	public void onlyImagesTheServerHasAreReportedAsDownloaded() throws Exception {
		ReplacementServer server = ReplacementServer.start(JSBVSynchronizeServiceTest.DATA, 0);
		// From here the client talks to the local server; the finally block stops the server even
		// when an assertion fails.
		System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
		try {
			// the server has no image for 4999: its 404 is no file, and 4002 after it is still fetched
			List<String> paths = download(1, js3Media(4001), js3Media(4999), js3Media(4002));
			// Three items requested, two paths returned: only 4001 and 4002 yield files.
			assertEquals(2, paths.size());
			// Each file must have the full length of the served photo, so a truncated write fails
			// here; the relative path resolves against the working directory.
			assertEquals(new File("stubs/server-files/photo.jpeg").length(), new File(paths.get(0)).length());
			assertEquals(new File("stubs/server-files/photo.jpeg").length(), new File(paths.get(1)).length());
			int done = 0;
			// Only notifications titled with the downloaded-HD-image string count, and two are
			// expected, one per image the server actually had.
			for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
				if (app.getString(R.string.notification_downloaded_hd_image).equals(
						n.extras.getString(Notification.EXTRA_TITLE))) {
					done++;
				}
			}
			assertEquals(2, done);
		} finally {
			server.stop();
		}
	}

	/** Starts the service as MediaItem does and returns the paths of its done broadcast. */
	private List<String> download(int size, Media... media) {
		// An ArrayList is Serializable, so putExtra below takes the Serializable overload for it.
		ArrayList<Media> list = new ArrayList<Media>();
		for (Media m : media) {
			list.add(m);
		}
		Intent intent = new Intent(app, MediaDownloadService.class)
				.putExtra("extra.download.medialist", list).putExtra("extra.image.size", size);
		// handleIntent runs the service's work on the test thread, so the broadcasts and
		// notifications already exist when this returns.
		Robolectric.buildIntentService(MediaDownloadService.class, intent).create().handleIntent();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast is checked, so the done intent must be the final one sent; an
		// empty list would throw here.
		Intent done = sent.get(sent.size() - 1);
		assertEquals("jp.co.milarix.jsbackupviewer.media.download.done", done.getAction());
		return done.getStringArrayListExtra("result.downloadedpath");
	}

	/**
	 * The same number serves as server id and js3 id, so one argument picks both the database row
	 * and the server image; the other fields are fixed for every item.
	 */
	private static Media js3Media(long id) {
		Media m = new Media();
		m.serverId = id;
		m.js3Id = id;
		m.chargeAccountId = 2001;
		m.deviceId = "js3-device-1";
		m.localPath = "DCIM/IMG_" + id + ".jpg";
		m.fileType = 1;
		m.sourceType = 2;
		return m;
	}
}
