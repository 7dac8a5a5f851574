/*
 * Takes one album with server id 77 through PhotoAlbumWriter's save, file-list check, update and
 * delete against the real schema. Every read goes back through PhotoAlbumDao, PhotoAlbumFileDao
 * and PhotoAlbumTagDao, so the test also checks that the writer and these DAOs agree on tables and
 * columns. setUp resets the database and opens the one writable handle that all calls share.
 * tearDown resets the database again so later test classes see no rows.
 */
package jp.co.milarix.jsbv.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumDto;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumFileDto;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumTagDto;
import jp.co.milarix.jsbv.dao.PhotoAlbumDao;
import jp.co.milarix.jsbv.dao.PhotoAlbumFileDao;
import jp.co.milarix.jsbv.dao.PhotoAlbumTagDao;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumWriterTest {

	/**
	 * The same writable handle goes to the writer and to every DAO read, so each assertion sees
	 * the writes just made.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() throws Exception {
		JsbvTestData.resetDatabase();
		Application app = RuntimeEnvironment.getApplication();
		db = JsbvSchemaHelper.getInstance(app).getWritableDatabase();
	}

	@After
	public void tearDown() throws Exception {
		JsbvTestData.resetDatabase();
	}

	private static PhotoAlbumFileDto file(long js3Id) {
		PhotoAlbumFileDto f = new PhotoAlbumFileDto();
		f.fileJs3Id = js3Id;
		return f;
	}

	@Test
	public void albumsAreSavedUpdatedAndDeleted() {
		PhotoAlbumDto album = new PhotoAlbumDto();
		album.albumType = 1;
		album.titleName = "Summer";
		album.startDatetime = 1000;
		album.endDatetime = 2000;
		album.fileIdList = Arrays.asList(file(1), file(2));
		PhotoAlbumTagDto tag = new PhotoAlbumTagDto();
		tag.userTagId = 9L;
		tag.tagName = "Family";
		album.tagList = Collections.singletonList(tag);
		// Saved with version 3. The read-back expects vSyncVersion 3, so the last argument is
		// stored as the album's sync version.
		PhotoAlbumWriter.saveAlbum(db, 77, album, 3);

		PhotoAlbumDto read = PhotoAlbumDao.findByServerId(db, 77);
		assertEquals("Summer", read.titleName);
		assertEquals(3, read.vSyncVersion);
		// Files 2,1 against the stored 1,2 must count as unchanged, so order is ignored. Swapping
		// file 1 for file 3 must count as changed.
		assertFalse(PhotoAlbumWriter.hasFileListChanged(db, 77, Arrays.asList(file(2), file(1))));
		assertTrue(PhotoAlbumWriter.hasFileListChanged(db, 77, Arrays.asList(file(2), file(3))));
		assertEquals("Family", PhotoAlbumTagDao.findByAlbumId(db, 77).get(0).tagName);

		album.titleName = "Autumn";
		// The update gives only file 3, and afterwards the stored list is exactly [3], so files 1
		// and 2 are replaced, not kept.
		album.fileIdList = Collections.singletonList(file(3));
		// A null tag list on update is expected to leave album 77 with no tags; the earlier
		// "Family" tag does not survive.
		album.tagList = null;
		PhotoAlbumWriter.updateAlbum(db, 77, album, 4);
		assertEquals("Autumn", PhotoAlbumDao.findByServerId(db, 77).titleName);
		List<PhotoAlbumFileDto> files = PhotoAlbumFileDao.findByAlbumId(db, 77);
		assertEquals(Collections.singletonList(file(3)), files);
		assertTrue(PhotoAlbumTagDao.findByAlbumId(db, 77).isEmpty());

		// After delete, the album is found only under delete flag 1 and its file rows are gone.
		// The album row stays with the flag set, while its files are removed.
		PhotoAlbumWriter.deleteAlbum(db, 77);
		assertTrue(PhotoAlbumDao.findByAlbumTypeAndDeleteFlag(db, 1, 0).isEmpty());
		assertEquals(1, PhotoAlbumDao.findByAlbumTypeAndDeleteFlag(db, 1, 1).size());
		assertTrue(PhotoAlbumFileDao.findByAlbumId(db, 77).isEmpty());
	}
}
