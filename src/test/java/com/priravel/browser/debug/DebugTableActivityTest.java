/*
 * Inserts one row into the photo_book_notification table, moves the debug table pager to that
 * table's page and waits for its list to fill. It then fires the dump menu action and reads back
 * the text file the activity writes to its external cache directory. The dump must start with an
 * INSERT statement that holds the inserted values.
 */
package com.priravel.browser.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.priravel.browser.R;
import com.priravel.browser.TestWait;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.geo.GeoTestDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DebugTableActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test; the later assertion of exactly one listed row assumes this table
        // then holds only the row inserted by the test.
        GeoTestDb.reset();
    }

    @Test
    public void tablePageListsRowsAndDumpsThem() throws Exception {
        DebugTableActivity activity = Robolectric.buildActivity(DebugTableActivity.class).setup().get();
        ContentValues v = new ContentValues();
        v.put("photo_book_type", 2);
        v.put("event_title", "Hokkaido");
        v.put("start_date", 20170103);
        v.put("end_date", 20171204);
        v.put("priority", 10);
        v.put("app_version_code", 1);
        v.put("delete_flag", 0);
        v.put("create_date", 20171204);
        // The row goes in after the activity is set up, so the table page must read it when it
        // loads. The expected dump prefix below has a leading '1', then photo_book_type,
        // event_title and start_date in column order, all quoted even though they were put as
        // integers.
        JsbvSchemaHelper.getInstance(activity).getWritableDatabase().insert("photo_book_notification", null, v);

        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Jumps to page index 10 without animation; the wait below still finds the page by its
        // tablename argument rather than by position.
        pager.setCurrentItem(10, false);
        final TableFragment[] page = new TableFragment[1];
        // The page fragment may not exist yet, and its adapter may be null or empty until loading
        // ends. The one-slot array lets the lambda hand the fragment out, since a captured local
        // must be effectively final.
        TestWait.until(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if ("photo_book_notification".equals(f.getArguments().getString("tablename"))) {
                    page[0] = (TableFragment) f;
                }
            }
            return page[0] != null && page[0].getListAdapter() != null && page[0].getListAdapter().getCount() > 0;
        });
        assertEquals(1, page[0].getListAdapter().getCount());

        // RoboMenuItem carries only the item id, so the dump handler runs without any real menu
        // being inflated.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_dump));
        String dump = new String(Files.readAllBytes(new File(activity.getExternalCacheDir(),
                "photo_book_notification.txt").toPath()), StandardCharsets.UTF_8);
        // The dump text is the failure message, so a mismatch shows what was actually written.
        assertTrue(dump, dump.startsWith("INSERT INTO photo_book_notification VALUES('1','2','Hokkaido','20170103'"));
    }
}
