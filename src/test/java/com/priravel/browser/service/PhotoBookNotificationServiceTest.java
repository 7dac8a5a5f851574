/*
 * Checks that one run of PhotoBookNotificationService posts a notification for the photo book row
 * with the higher priority value, and that this row no longer counts as undeleted. The test seeds
 * the photo_book_notification table directly through the shared schema helper. It then runs the
 * service's intent handling once and reads both the NotificationManager shadow and the same
 * database.
 */
package com.priravel.browser.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.geo.GeoTestDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoBookNotificationServiceTest {

    @Before
    public void setUp() throws Exception {
        GeoTestDb.reset();
    }

    /**
     * Inserts one notification row in which only type, title and priority vary. Every row gets the
     * same start date 20170103, end date 20171204 and a delete_flag of 0, so each seeded row
     * counts as live.
     */
    private static void row(SQLiteDatabase db, int type, String title, int priority) {
        ContentValues v = new ContentValues();
        v.put("photo_book_type", type);
        v.put("event_title", title);
        v.put("start_date", 20170103);
        v.put("end_date", 20171204);
        v.put("priority", priority);
        v.put("app_version_code", 1);
        v.put("delete_flag", 0);
        v.put("create_date", 20171204);
        db.insert("photo_book_notification", null, v);
    }

    @Test
    public void topRowIsPostedAndMarkedDone() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(app).getWritableDatabase();
        // Two rows are seeded: type 1 with priority 10, and type 2 titled "Hokkaido" with priority
        // 30. The assertions below show that the service picks the priority 30 row.
        row(db, 1, "", 10);
        row(db, 2, "Hokkaido", 30);

        // handleIntent runs the service's work on the test thread, so the notification and the
        // table update both exist when the next lines read them.
        Robolectric.buildIntentService(PhotoBookNotificationService.class,
                new Intent(app, PhotoBookNotificationService.class)).create().handleIntent();

        // The service posts under notification id 1. If nothing was posted there, getNotification
        // returns null and the next line fails.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("channel_id_default", n.getChannelId());
        // The stored start_date 20170103 appears in the text formatted as 2017/01/03.
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("2017/01/03"));
        // getSavedIntent returns the intent wrapped in the content PendingIntent, so the tap
        // target, action and title extra can be checked without tapping.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("ACTION_EVENT_DETECTION", open.getAction());
        assertEquals("com.priravel.browser.PhotoBookMainActivity", open.getComponent().getClassName());
        assertEquals("Hokkaido", open.getStringExtra("EXTRA_EVENT_TITLE"));
        // Only the type 1 row still matches delete_flag=0 afterwards, so the row that was posted
        // is the one whose flag changed.
        try (Cursor c = db.rawQuery("SELECT photo_book_type FROM photo_book_notification WHERE delete_flag=0", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }
}
