package com.priravel.browser.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.priravel.browser.R;
import com.priravel.browser.ShadowDeviceIds;

import java.io.File;

import jp.co.milarix.backup.provider.BackupAppInstaller;
import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.database2.UserClusterDao;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The account comes behind the licence check, with the companion's device ids (ShadowDeviceIds). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceIds.class)
public class ReRecognitionDialogTest {
    private ReplacementServer server;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JsbvTestData.resetDatabase();
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BackupAppInstaller.install(activity);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
        JsbvTestData.resetDatabase();
    }

    @Test
    public void recognizingAgainClearsTheOldResults() {
        ContentResolver resolver = activity.getContentResolver();
        JsbvTestData.media(resolver, true, 4001, 1589544000000L);
        // results of tag types 1, 2 and 3, and a subdivision tag of the user
        for (int type = 1; type <= 3; type++) {
            JsbvTestData.cluster(resolver, true, 10 + type, 2, "tag" + type, type);
            JsbvTestData.tag(resolver, true, 10 + type, 4001);
        }
        new UserClusterDao(activity).insertMediaTag(2, 2, 31, 4001, 21, 1);
        SharedPreferences prefs = AppUtils.getDefaultPrefs(activity);
        prefs.edit().putBoolean("pref.key.need.re.recognize", true).commit();

        new ReRecognitionDialog().show(activity.getSupportFragmentManager(), "re");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SQLiteDatabase db = JsbvSchemaHelper.getInstance(activity).getReadableDatabase();
        // types 1 and 3 are recognized again, type 2 stays
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "media_tags_js3"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "media_tags_users_js3"));
        assertFalse(prefs.getBoolean("pref.key.need.re.recognize", true));
        assertNotNull(prefs.getString("pref.key.re.recognize.last.check.ver", null));
    }
}
