/*
 * Checks two PhotoBookContentProvider URIs through the ContentResolver on a freshly reset
 * database. The medias URI must serve js3 rows when the manage side has none. The limited
 * notification URI must return a single row after sorting.
 */
package jp.co.milarix.jsbv.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import jp.co.milarix.jsbv.JsbvTestData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoBookContentProviderTest {

	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		JsbvTestData.resetDatabase();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	@After
	public void tearDown() throws Exception {
		JsbvTestData.resetDatabase();
	}

	@Test
	public void mediasFallBackToJs3WhenManageHasNone() {
		// Only a js3 media (301) is seeded, so the manage side is empty and the medias URI must
		// answer from js3.
		JsbvTestData.media(resolver, true, 301, 1000);
		Cursor c = resolver.query(PhotoBookContentProvider.mediasUri, null, null, null, null);
		c.moveToFirst();
		assertEquals(301, c.getLong(c.getColumnIndex("server_id")));
		assertEquals(8, c.getLong(c.getColumnIndex("charge_account_id")));
		c.close();
	}

	@Test
	public void notificationRowsReadBackOneAtATime() {
		// Two rows identical except priority (10 and 30) and the same photo_book_type, so only
		// sorting can tell them apart.
		for (int priority : new int[] {10, 30}) {
			ContentValues cv = new ContentValues();
			cv.put("photo_book_type", 2);
			cv.put("event_title", "旅行");
			cv.put("start_date", 20200501);
			cv.put("end_date", 20200503);
			cv.put("priority", priority);
			cv.put("app_version_code", 54);
			cv.put("delete_flag", 0);
			cv.put("create_date", 20200601);
			resolver.insert(PhotoBookContentProvider.insertNotificationUri, cv);
		}
		Cursor c = resolver.query(PhotoBookContentProvider.queryNotificationLimitUri, null,
				"photo_book_type=?", new String[] {"2"}, "priority desc");
		// Sorted by priority descending and cut to one row, the result is the priority-30 row.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(30, c.getInt(c.getColumnIndex("priority")));
		c.close();
	}
}
