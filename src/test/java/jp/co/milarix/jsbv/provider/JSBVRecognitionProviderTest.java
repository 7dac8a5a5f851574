/*
 * Queries JSBVRecognitionProvider's URIs through the Robolectric ContentResolver over a small
 * fixed data set and checks the rows, joins, counts and deletions they give. setUp seeds three
 * non-js3 medias: 101 and 102 in May, 103 in June. It adds type-2 clusters Family (11) and other
 * (12), an unnamed type-1 cluster 21, and tags 11→101, 11→103, 12→102 and 21→102. Several tests
 * read results through Cluster.fromCursor, Media.fromCursor, Media.isFavorite and
 * Media.fromCursorWithPrefix, so the provider's column names must match what those readers expect.
 * The database is reset before and after each test.
 */
package jp.co.milarix.jsbv.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSBVRecognitionProviderTest {

	// 2020-05-15 and 2020-06-15, noon UTC: the same month in any time zone
	private static final long MAY = 1589544000000L;
	private static final long JUNE = 1592222400000L;

	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		JsbvTestData.resetDatabase();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		JsbvTestData.media(resolver, false, 101, MAY);
		JsbvTestData.media(resolver, false, 102, MAY);
		JsbvTestData.media(resolver, false, 103, JUNE);
		JsbvTestData.cluster(resolver, false, 11, 2, "Family", 1);
		JsbvTestData.cluster(resolver, false, 12, 2, "other", 1);
		JsbvTestData.cluster(resolver, false, 21, 1, null, 0);
		JsbvTestData.tag(resolver, false, 11, 101);
		JsbvTestData.tag(resolver, false, 11, 103);
		JsbvTestData.tag(resolver, false, 12, 102);
		JsbvTestData.tag(resolver, false, 21, 102);
	}

	@After
	public void tearDown() throws Exception {
		JsbvTestData.resetDatabase();
	}

	/**
	 * Reads the column from every remaining row and closes the cursor. Pass a cursor not yet
	 * moved, or its first row is skipped.
	 */
	private List<String> names(Cursor c, String column) {
		List<String> names = new ArrayList<>();
		while (c.moveToNext()) {
			names.add(c.getString(c.getColumnIndex(column)));
		}
		c.close();
		return names;
	}

	@Test
	public void clustersAndTheirMediasReadBack() {
		// pickup rows are named by tag_result, one per media, and "other" is left out
		Cursor c = resolver.query(JSBVRecognitionProvider.TAG_MANAGE, null, null, null, null);
		// Two rows: cluster 11 is tagged on 101 and 103, giving one row each, and cluster 12
		// contributes none.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// The first row should carry the name Family and server id 11.
		Cluster tag = Cluster.fromCursor(RuntimeEnvironment.getApplication(), c, 1);
		c.close();
		assertEquals("Family", tag.clusterName);
		assertEquals(11, tag.serverId);

		Cursor place = resolver.query(JSBVRecognitionProvider.PLACE_MANAGE, null, null, null, null);
		place.moveToFirst();
		Cluster p = Cluster.fromCursor(RuntimeEnvironment.getApplication(), place, 1);
		place.close();
		// The name is checked only after updateDisplayCountry with the home country jp has been
		// applied to the place cluster.
		p.updateDisplayCountry("jp");
		assertEquals("東京都", p.clusterName);

		// The selection names clusters_manage columns with their table, so this URI's query must
		// join that table under its own name. Cluster 11 covers 101 (May) and 103 (June), and
		// descending date puts 103 first.
		Cursor medias = resolver.query(JSBVRecognitionProvider.CLUSTER_MEDIAS_MANAGE, null,
				"clusters_manage.server_id in (11) AND clusters_manage.cluster_type=?",
				new String[] {"2"}, "production_date desc");
		List<Long> ids = new ArrayList<>();
		while (medias.moveToNext()) {
			ids.add(Media.fromCursor(medias).serverId);
		}
		medias.close();
		assertEquals(2, ids.size());
		assertEquals(Long.valueOf(103), ids.get(0));
	}

	@Test
	public void monthBucketsAndCounts() {
		// The subselect picks medias tagged 11 or 12, that is 101, 102 and 103. With no sort order
		// passed, newer months are expected first: 2020.06 holds 103, and 2020.05 holds 101 and
		// 102, giving count 2.
		Cursor c = resolver.query(JSBVRecognitionProvider.MEDIA_MONTHS_MANAGE, null,
				"server_id in (select media_id from media_tags_manage where tag_id in (11, 12))", null, null);
		List<String> months = new ArrayList<>();
		List<Integer> counts = new ArrayList<>();
		while (c.moveToNext()) {
			months.add(c.getString(c.getColumnIndex("month")));
			counts.add(c.getInt(c.getColumnIndex("photo_count")));
		}
		c.close();
		assertEquals("2020.06", months.get(0));
		assertEquals("2020.05", months.get(1));
		assertEquals(Integer.valueOf(2), counts.get(1));

		// type 2: tag ids follow the type; type 1: the admin area under the home country
		Cursor count = resolver.query(JSBVRecognitionProvider.CLUSTER_COUNT_MANAGE, null, null,
				new String[] {"2", "11", "12"}, null);
		count.moveToFirst();
		assertEquals(3, count.getInt(0));
		count.close();
		count = resolver.query(JSBVRecognitionProvider.CLUSTER_COUNT_MANAGE, null, null,
				new String[] {"1", "東京都", "jp"}, null);
		count.moveToFirst();
		assertEquals(1, count.getInt(0));
		count.close();
	}

	@Test
	public void favouritesJoinTheirMedias() {
		// This favourites row marks file_manage_id 103, so isFavorite by server id is true for 103
		// and false for 101.
		ContentValues cv = new ContentValues();
		cv.put("server_id", 1);
		cv.put("file_manage_id", 103);
		cv.put("favorite_flag", 1);
		resolver.insert(JSBVRecognitionProvider.FAVORITES_MANAGE, cv);

		Media fav = new Media();
		fav.serverId = 103;
		Media plain = new Media();
		plain.serverId = 101;
		assertTrue(fav.isFavorite(RuntimeEnvironment.getApplication()));
		assertFalse(plain.isFavorite(RuntimeEnvironment.getApplication()));

		Cursor count = resolver.query(JSBVRecognitionProvider.FAVORITE_COUNT_MANAGE, null, null, null, null);
		count.moveToFirst();
		assertEquals(1, count.getInt(0));
		count.close();
		Cursor months = resolver.query(JSBVRecognitionProvider.FAVORITE_MONTHS_MANAGE, null,
				"favorite_flag=1", null, null);
		// The only favourite, 103, is a June photo, so one month bucket is expected.
		assertEquals("[2020.06]", names(months, "month").toString());
	}

	@Test
	public void aMediaInTwoUserTagsIsListedOnce() {
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// Both user tags point at media 101 through two link rows. The query must still list it
		// once, not once per tag.
		db.execSQL("insert into clusters_users (server_id, name, type) values (31, 'Sea', 2), (32, 'Trip', 2)");
		db.execSQL("insert into media_tags_users_manage (tag_id, type, media_id) values (31, 2, 101), (32, 2, 101)");
		Cursor c = resolver.query(JSBVRecognitionProvider.USER_CLUSTER_MEDIAS_MANAGE, null,
				"clusters_users.server_id in (31,32)", null, "production_date desc");
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void clusterCacheKeepsItsColumns() {
		// The same insert and query are repeated on each of the three cache URIs. Each must keep
		// cache_clusters_users_id and the p1_-prefixed media columns read back by
		// fromCursorWithPrefix.
		for (Uri uri : new Uri[] {JSBVRecognitionProvider.CLUSTER_CACHE_MANAGE,
				JSBVRecognitionProvider.FAVORITE_CLUSTER_CACHE, JSBVRecognitionProvider.HOME_CLUSTER_CACHE}) {
			ContentValues cv = new ContentValues();
			cv.put("server_id", 11);
			cv.put("cluster_type", 2);
			cv.put("name", "Family");
			cv.put("cache_data_type", 1);
			cv.put("cache_same_cluster_id", "12");
			cv.put("cache_clusters_users_id", 5);
			cv.put("p1_server_id", 101);
			assertTrue(resolver.insert(uri, cv) != null);
			Cursor c = resolver.query(uri, null, "cluster_type=2", null, null);
			c.moveToFirst();
			assertEquals(5, c.getLong(c.getColumnIndex("cache_clusters_users_id")));
			assertEquals(101, Media.fromCursorWithPrefix(c, "p1_").serverId);
			c.close();
		}
	}

	@Test
	public void resultDeleteDropsOneKindOfTags() {
		// kind 5: the pickup tags of media 102 go, its place tag stays
		int deleted = resolver.delete(JSBVRecognitionProvider.resultDeleteManageUri, null,
				new String[] {"102", "5"});
		assertEquals(1, deleted);
		Cursor c = resolver.query(JSBVRecognitionProvider.MEDIA_TAGS_MANAGE, null, "media_id=102", null, null);
		assertEquals("[21]", names(c, "tag_id").toString());

		// deleting a media drops its remaining tags through the trigger
		resolver.delete(JSBVRecognitionProvider.MEDIAS_MANAGE, "server_id=?", new String[] {"102"});
		c = resolver.query(JSBVRecognitionProvider.MEDIA_TAGS_MANAGE, null, "media_id=102", null, null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
