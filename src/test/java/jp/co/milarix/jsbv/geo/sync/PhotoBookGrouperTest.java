/*
 * Checks how PhotoBookGrouper turns tagged photos into photo books. A travel cluster is stored,
 * then 60 photos are each tagged with it. Grouping is expected to give one book for the run of
 * consecutive days and none for the later isolated day. The test then registers that book as an
 * event and checks that it is found and how many photos it counts. The database is reset before
 * and after, so the inserted rows do not reach other tests.
 */
package jp.co.milarix.jsbv.geo.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;

import java.util.List;

import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.photobook.PhotoBookNotification;
import jp.co.milarix.jsbv.provider.JSBVRecognitionProvider;
import jp.co.milarix.util.DateUtils2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoBookGrouperTest {

	// 2020-05-01 12:00 UTC
	private static final long START = 1588334400000L;

	@Before
	public void setUp() throws Exception {
		JsbvTestData.resetDatabase();
	}

	@After
	public void tearDown() throws Exception {
		JsbvTestData.resetDatabase();
	}

	@Test
	public void travelRunsOfConsecutiveDaysBecomeOnePhotoBook() {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		Cluster trip = new Cluster();
		trip.serverId = 1;
		trip.clusterType = 2;
		trip.tagResult = "旅行";
		trip.tagType = 2;
		trip.eventTitle = "Kyoto";
		// Stored with server id 1, which every tag row below refers to.
		resolver.insert(JSBVRecognitionProvider.TAG_MANAGE, trip.toContentValues());
		// 50 photos over three days, then 10 more after a four-day gap
		for (int i = 0; i < 60; i++) {
			// The first 50 photos cycle through days 0, 1 and 2 from START, and the last 10 fall
			// on day 7, four days after the run ends. Adding i to each date makes every time
			// distinct.
			long date = i < 50 ? START + (i % 3) * JsbvTestData.DAY : START + 7 * JsbvTestData.DAY;
			JsbvTestData.media(resolver, false, 100 + i, date + i);
			JsbvTestData.tag(resolver, false, 1, 100 + i);
		}
		List<PhotoBookNotification> books = PhotoBookGrouper.groupPhotoBooks(app);
		assertEquals(1, books.size());
		// The book spans START to START plus two days; the day-7 photos form no book of their own.
		assertEquals(Integer.parseInt(DateUtils2.formatMillis(START)), books.get(0).startDate);
		assertEquals(Integer.parseInt(DateUtils2.formatMillis(START + 2 * JsbvTestData.DAY)), books.get(0).endDate);

		int startDate = books.get(0).startDate;
		// No book is registered for the start date until insertEvent runs.
		assertFalse(PhotoBookGrouper.hasPhotoBook(app, startDate));
		assertEquals("Kyoto", books.get(0).eventTitle);
		PhotoBookGrouper.insertEvent(app, "Kyoto", startDate, books.get(0).endDate);
		assertTrue(PhotoBookGrouper.hasPhotoBook(app, startDate));
		// Only the 50 photos in the three-day span are counted; the 10 later ones are not.
		assertEquals(50, PhotoBookGrouper.countPhotos(app, startDate, books.get(0).endDate));
	}
}
