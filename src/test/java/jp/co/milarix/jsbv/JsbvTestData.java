package jp.co.milarix.jsbv;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.provider.JSBVRecognitionProvider;

/**
 * Rows written through JSBVRecognitionProvider the way the sync service writes them, and a fresh
 * database for each test.
 */
public final class JsbvTestData {

	public static final long DAY = 24L * 60 * 60 * 1000;

	private JsbvTestData() {
	}

	/** Drops the state kept per process, which would keep the previous test's database open. */
	public static void resetDatabase() throws Exception {
		GeoTestDb.reset();
	}

	/** A manage media (js3 false) or a js3 media. */
	public static void media(ContentResolver resolver, boolean js3, long serverId, long date) {
		Media m = new Media();
		m.serverId = serverId;
		if (js3) {
			m.js3Id = serverId;
			m.chargeAccountId = 8;
		} else {
			m.manageId = serverId;
			m.exServiceId = 7;
		}
		m.fileName = serverId + ".jpg";
		m.productionDate = date;
		ContentValues cv = m.toContentValues();
		cv.remove("_id");
		resolver.insert(js3 ? JSBVRecognitionProvider.MEDIAS_JS3 : JSBVRecognitionProvider.MEDIAS_MANAGE, cv);
	}

	/** A tag cluster (type 2) named by tagResult, or a place cluster (type 1) in Tokyo. */
	public static Cluster cluster(ContentResolver resolver, boolean js3, long serverId, int type,
			String tagResult, int tagType) {
		Cluster c = new Cluster();
		c.serverId = serverId;
		c.clusterType = type;
		c.tagResult = tagResult;
		c.tagType = tagType;
		c.countryCode = "jp";
		c.adminArea1 = "東京都";
		c.mode = js3 ? 2 : 1;
		Uri uri = type == 1 ? (js3 ? JSBVRecognitionProvider.PLACE_JS3 : JSBVRecognitionProvider.PLACE_MANAGE)
				: (js3 ? JSBVRecognitionProvider.TAG_JS3 : JSBVRecognitionProvider.TAG_MANAGE);
		resolver.insert(uri, c.toContentValues());
		return c;
	}

	public static void tag(ContentResolver resolver, boolean js3, long tagId, long mediaId) {
		ContentValues cv = new ContentValues();
		cv.put("tag_id", tagId);
		cv.put("media_id", mediaId);
		resolver.insert(js3 ? JSBVRecognitionProvider.MEDIA_TAGS_JS3 : JSBVRecognitionProvider.MEDIA_TAGS_MANAGE, cv);
	}
}
