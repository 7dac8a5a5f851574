/*
 * Robolectric test that fills the search_stats table, runs SearchUploadService synchronously and
 * checks two things: the service posted to the local ReplacementServer's upload path, and the
 * table ends empty. ShadowDeviceIds is installed as a shadow, and the client package is
 * instrumented so Robolectric can apply shadows to its classes.
 */
package jp.co.milarix.jsbv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.priravel.browser.ShadowDeviceIds;

import jp.co.milarix.jsbv.JsbvTestData;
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
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceIds.class, instrumentedPackages = "jp.co.milarix.jsbv.client")
public class SearchUploadServiceTest {

	/**
	 * Started inside the test rather than in setUp; tearDown stops it and clears the URL property
	 * after each run.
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
	public void searchStatsAreUploadedAndThenDeleted() throws Exception {
		server = ReplacementServer.start(JSBVSynchronizeServiceTest.DATA, 0);
		System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = JsbvSchemaHelper.getInstance(app).getWritableDatabase();
		// Two rows with the same count, time and flag; the second word holds double quotes and a
		// comma, so the upload must carry characters that need quoting.
		for (String word : new String[] {"sea", "\"dog\", cat"}) {
			ContentValues row = new ContentValues();
			row.put("search_word", word);
			row.put("hit_count", 3);
			row.put("search_datetime", 1700000000000L);
			row.put("select_flag", 1);
			db.insert("search_stats", null, row);
		}

		// handleIntent runs the upload on the test thread, so the server has recorded the request
		// when this returns.
		Robolectric.buildIntentService(SearchUploadService.class, new Intent(app, SearchUploadService.class))
				.create().handleIntent();

		// The server's request log must hold this exact method-and-path string.
		assertTrue(server.requests().contains("POST /upload.service.example/api/data/searchUpload/"));
		// Both rows must be gone after the upload, so the count reads "0".
		assertEquals("0", JSBVSynchronizeServiceTest.one(db, "select count(*) from search_stats"));
	}
}
