/*
 * Drives JSBVSynchronizeService as an IntentService against ReplacementServer and checks the local
 * tables, preferences, broadcasts, started services and notifications it leaves. The sync helper
 * builds the start intent, runs the service once and returns the types of every sync-done
 * broadcast in order. It and DATA are shared with the HD download test. setUp resets the database,
 * starts the server and sets ServerUrl.PROPERTY, and tearDown stops the server and clears the
 * property. One test swaps in its own data file.
 */
package jp.co.milarix.jsbv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.priravel.browser.ShadowDeviceIds;

import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The sync as the app starts it, against the replacement server, beginning behind PackageVerifier
 * with the companion app's device ids (account 1001 of sync-data.json).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceIds.class, instrumentedPackages = "jp.co.milarix.jsbv.client")
public class JSBVSynchronizeServiceTest {

	/**
	 * The path is relative to the test's working directory.
	 */
	static final File DATA = new File("src/test/resources/jp/co/milarix/jsbv/service/sync-data.json");

	private ReplacementServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		JsbvTestData.resetDatabase();
		server = ReplacementServer.start(DATA, 0);
		System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		System.clearProperty(ServerUrl.PROPERTY);
	}

	/** Runs the service with SyncRefresher's start intent (plus a batch type); returns the done types. */
	static List<Integer> sync(Application app, int type, int batchType) {
		// Extras: sync type, no initial-startup preparing screen, and the batch type.
		Intent intent = new Intent(app, JSBVSynchronizeService.class).putExtra("extra_sync_type", type)
				.putExtra("extra_showing_preparing_for_initial_startup", false).putExtra("extra_batch_type", batchType);
		Robolectric.buildIntentService(JSBVSynchronizeService.class, intent).create().handleIntent();
		List<Integer> done = new ArrayList<Integer>();
		// Every recorded broadcast of the app is scanned, so calling sync twice in one test would
		// also return the first run's types. A done broadcast without a type is listed as -1.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("broadcast_action_sync_done".equals(i.getAction())) {
				done.add(i.getIntExtra("extra_sync_type", -1));
			}
		}
		return done;
	}

	@Test
	public void fullSyncFillsTheLocalTablesAndReportsEachPart() {
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(app).getWritableDatabase();
		// A home row for js3 file 4001 is seeded. After the sync the table is expected empty, and
		// the family face groups and albums are expected to arrive.
		db.execSQL("insert into user_home_js3 (file_js3_id, user_home_id) values (4001, 1)");
		SharedPreferences prefs = AppUtils.getDefaultPrefs(app);
		// A next-date of 1 is long past, so after the sync the photo book notification service is
		// due and should be started.
		prefs.edit().putLong("pref.key.photo.book.notification.by.next.date", 1L).apply();
		Locale locale = Locale.getDefault();
		// The run is done in the Japanese locale, and the finally block restores the previous
		// default so later tests are unaffected.
		Locale.setDefault(Locale.JAPAN);
		try {
			assertEquals("[1, 2, 3, 4, 0]", sync(app, 0, 1).toString());
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("com.priravel.browser.service.PhotoBookNotificationService",
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		assertEquals("4001", one(db, "select server_id from medias_js3"));
		assertEquals("4501", one(db, "select server_id from medias_manage"));
		assertEquals("4001", one(db, "select media_id from media_tags_js3"));
		assertEquals("1", one(db, "select favorite_flag from favorite_manage where file_manage_id = 4501"));
		assertEquals("0", one(db, "select count(*) from user_home_js3"));
		// with a home, the family face groups and the photo albums come too
		assertEquals("1501", one(db, "select server_id from face_group_js3"));
		assertEquals("Summer", one(db, "select title_name from photo_album where server_id = 2101"));
		// user tags and places keep the account's country and their log versions
		assertEquals("jp", one(db, "select lang from clusters_users where name = 'Sea'"));
		assertEquals(101L, prefs.getLong("pref.key.usertaglogver", 0));
		assertEquals(101L, prefs.getLong("pref.key.userlocationlogver", 0));
		assertEquals(101L, prefs.getLong("pref.key.favoritemanagelogver3001", 0));

		NotificationManager nm = app.getSystemService(NotificationManager.class);
		// Notification id 1 is expected, and its content intent must open MainActivity.
		Notification updated = shadowOf(nm).getNotification(1);
		assertEquals("com.priravel.browser.MainActivity",
				shadowOf(updated.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void anUpdateNoticeStillEndsTheSync() {
		// Stores an update-notice check time of now and version code 54. The sync must then still
		// post notification 2 and broadcast done for type 3.
		AppUtils.getDefaultPrefs(app).edit()
				.putLong("pref.key.check_update_notice_necessity_time", System.currentTimeMillis())
				.putInt("pref.key.update_notice_necessity_version_code", 54).apply();

		assertEquals("[3]", sync(app, 3, 2).toString());
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		assertNotNull(shadowOf(nm).getNotification(2));
	}

	@Test
	public void aRunOfOnlyDeletionsPostsNoTagNotice() throws Exception {
		// The shared server is stopped and replaced by one fed with a single account whose data
		// holds mostly deletions.
		server.stop();
		File data = new File(RuntimeEnvironment.getApplication().getCacheDir(), "deletions.json");
		// Single quotes keep the JSON readable in Java and are turned into double quotes before
		// writing.
		Files.write(data.toPath(), ("{'syncVersion': 100, 'accounts': [{'id': 1001, 'locale': 'ja', 'setGeo': 1,"
				+ " 'setReco': 1, 'chargeAccountId': 2001, 'jDeviceId': 'js3-device-1'}], 'collections': {"
				+ "'deleteLogList': [{'fileJs3Id': 4002, 'jsbvAccountId': 1001, 'vSyncVersion': 90}],"
				+ "'resultDeleteLogList': [{'fileJs3Id': 4002, 'tagType': '1', 'jsbvAccountId': 1001, 'vSyncVersion': 91}],"
				+ "'fileDataList': [{'id': 4001, 'jId': 4001, 'chargeAccountId': 2001, 'deviceId': 'd', 'localPath': 'a.jpg',"
				+ " 'fileType': 1, 'fileName': 'a.jpg', 'productionDate': 1, 'fileSize': 1, 'contentType': 'image/jpeg',"
				+ " 'vSyncVersion': 92, 'deleteFlag': 1}],"
				+ "'resultTagDataList': [{'id': 1601, 'fileJs3Id': 4003, 'chargeAccountId': 2001, 'tagResult': 'beach',"
				+ " 'tagType': 1, 'vSyncVersion': 93, 'recoResultPoi': null}]}}").replace('\'', '"').getBytes("UTF-8"));
		server = ReplacementServer.start(data, 0);
		System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
		for (long id = 4001; id <= 4003; id++) {
			JsbvTestData.media(app.getContentResolver(), true, id, 1700000000000L);
		}

		// Trace: 4002 goes by deleteLogList and 4001 by its deleteFlag 1 entry. 4003 stays and
		// receives the new tag. The expected done types are 1 and 3, and notification 1 must not
		// be posted.
		assertEquals("[1, 3]", sync(app, 3, 2).toString());
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(app).getReadableDatabase();
		assertEquals("4003", one(db, "select group_concat(server_id) from medias_js3"));
		assertEquals("4003", one(db, "select media_id from media_tags_js3"));
		assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
	}

	/**
	 * Returns the first column of the first row as a string, or null when there are no rows, and
	 * always closes the cursor.
	 */
	static String one(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}
}
