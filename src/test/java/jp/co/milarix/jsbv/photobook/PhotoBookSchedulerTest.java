/*
 * Seeds photos tagged with a subject and runs PhotoBookScheduler's child and pet checks. Each test
 * then checks the preferences and photo_book_notification rows left after each run. The tests need
 * two runs. The first run detects the subject and stores it in the default SharedPreferences
 * without writing a notification. The second run inserts the notification row, and further runs
 * must not add another. The notification helper reads the table directly through JsbvSchemaHelper,
 * filtered by photo_book_type (1 for the child case and 3 for the pet case here).
 */
package jp.co.milarix.jsbv.photobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;

import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.helper.AppUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoBookSchedulerTest {

	// 2020-05-10 12:00 UTC
	private static final long MAY_10 = 1589112000000L;

	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		JsbvTestData.resetDatabase();
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
	}

	@After
	public void tearDown() throws Exception {
		JsbvTestData.resetDatabase();
	}

	/**
	 * Creates two clusters carrying tagResult, server id 1 on the non-js3 side and 2 on the js3
	 * side. It then adds count medias with ids from 100. Even i goes to the non-js3 side tagged
	 * with cluster 1, odd i goes to js3 tagged with cluster 2. For count 50 that is 25 on each
	 * side.
	 */
	private void photos(String tagResult, int count) {
		JsbvTestData.cluster(resolver, false, 1, 2, tagResult, 1);
		JsbvTestData.cluster(resolver, true, 2, 2, tagResult, 1);
		for (int i = 0; i < count; i++) {
			boolean js3 = i % 2 == 1;
			// Photos are one minute apart from MAY_10, so 100 photos span under two hours and all
			// fall on the same day and month.
			JsbvTestData.media(resolver, js3, 100 + i, MAY_10 + i * 60000L);
			JsbvTestData.tag(resolver, js3, js3 ? 2 : 1, 100 + i);
		}
	}

	/**
	 * Returns the cursor already on the first matching row, or null after closing it when none
	 * matches; the caller must close a returned cursor.
	 */
	private Cursor notification(int type) {
		Cursor c = JsbvSchemaHelper.getInstance(app).getReadableDatabase().query("photo_book_notification",
				null, "photo_book_type=?", new String[] {Integer.toString(type)}, null, null, null);
		if (c.moveToFirst()) {
			return c;
		}
		c.close();
		return null;
	}

	@Test
	public void childBirthMonthIsDetectedThenNotified() {
		photos("Babies", 100);
		// The first run should record the birth year and month taken from the photo dates (2020
		// and 5) and insert no notification yet.
		PhotoBookScheduler.scheduleChildNotification(app);
		SharedPreferences prefs = AppUtils.getDefaultPrefs(app);
		assertEquals(2020, prefs.getInt("pref.key.baby.birth.year", 0));
		assertEquals(5, prefs.getInt("pref.key.baby.birth.month", 0));
		assertNull(notification(1));

		PhotoBookScheduler.scheduleChildNotification(app);
		Cursor c = notification(1);
		// start_date is in yyyymmdd form and is the first day of the detected birth month, 2020-05
		// giving 20200501.
		assertEquals(20200501, c.getInt(c.getColumnIndex("start_date")));
		assertEquals(app.getString(jp.co.milarix.jsbv.R.string.photo_album_title_child),
				c.getString(c.getColumnIndex("event_title")));
		c.close();
	}

	@Test
	public void aChildNotificationIsNotInsertedAgainOnTheNextRun() {
		photos("Babies", 100);
		PhotoBookScheduler.scheduleChildNotification(app);
		// Three runs in a row still leave one type-1 row, so a run that finds its notification
		// already present must not insert again.
		PhotoBookScheduler.scheduleChildNotification(app);
		PhotoBookScheduler.scheduleChildNotification(app);
		assertEquals(1, DatabaseUtils.queryNumEntries(
				JsbvSchemaHelper.getInstance(app).getReadableDatabase(), "photo_book_notification",
				"photo_book_type=1"));
	}

	@Test
	public void petPhotosAreDetectedThenNotified() throws Exception {
		photos("ペット", 50);
		PhotoBookScheduler.schedulePetNotification(app);
		assertTrue(AppUtils.getDefaultPrefs(app).getBoolean("pref.key.pet.flag", false));
		assertNull(notification(3));

		PhotoBookScheduler.schedulePetNotification(app);
		Cursor c = notification(3);
		JSONObject param = new JSONObject(c.getString(c.getColumnIndex("param_json_value")));
		// The 50 seeded photos split 25 non-js3 and 25 js3, and each side's server ids land in its
		// own JSON array.
		assertEquals(25, param.getJSONArray("mediasManageServerIdArray").length());
		assertEquals(25, param.getJSONArray("mediasJs3ServerIdArray").length());
		// Here start_date is the photos' own day, 20200510, not the first of the month as in the
		// child case.
		assertEquals(20200510, c.getInt(c.getColumnIndex("start_date")));
		c.close();
	}
}
