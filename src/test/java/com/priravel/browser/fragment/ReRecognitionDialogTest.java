/*
 * Starts a stub server and a bare AppCompatActivity, then shows ReRecognitionDialog over stored
 * recognition results and presses its OK button. One test checks which results and flags are
 * cleared or written. Another proves the click returns before any server request runs. A third
 * restarts the server with a reduced data file, so the reset is refused, and checks the old result
 * stays.
 */
package com.priravel.browser.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.priravel.browser.R;
import com.priravel.browser.ShadowDeviceIds;
import com.priravel.browser.TestWait;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.milarix.backup.provider.BackupAppInstaller;
import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.database2.UserClusterDao;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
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
    /**
     * JUnit deletes this folder after each test, so the server files made below do not carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ReplacementServer server;
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs inline by default; the worker-thread test replaces this executor
        // with its own.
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

    /** Shows the dialog over one result of tag type 1. */
    private Dialog showOverOneResult() {
        // One photo, 4001, tagged by cluster 11 of tag type 1, so the table starts with a single
        // result.
        ContentResolver resolver = activity.getContentResolver();
        JsbvTestData.media(resolver, true, 4001, 1589544000000L);
        JsbvTestData.cluster(resolver, true, 11, 2, "tag1", 1);
        JsbvTestData.tag(resolver, true, 11, 4001);

        new ReRecognitionDialog().show(activity.getSupportFragmentManager(), "re");
        // Lets the dialog appear, so getLatestDialog returns it.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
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
        // commit writes at once, so the dialog sees the flag as set.
        prefs.edit().putBoolean("pref.key.need.re.recognize", true).commit();

        new ReRecognitionDialog().show(activity.getSupportFragmentManager(), "re");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        // Runs the work and callbacks the click posted; the inline executor has already run the
        // tasks.
        shadowOf(Looper.getMainLooper()).idle();

        SQLiteDatabase db = JsbvSchemaHelper.getInstance(activity).getReadableDatabase();
        // types 1 and 3 are recognized again, type 2 stays
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "media_tags_js3"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "media_tags_users_js3"));
        // The default here is true, so false proves the flag was written as false.
        assertFalse(prefs.getBoolean("pref.key.need.re.recognize", true));
        // The default is null, so a non-null value proves a check version was stored.
        assertNotNull(prefs.getString("pref.key.re.recognize.last.check.ver", null));
    }

    @Test
    public void theButtonLeavesTheServerRequestsToAWorkerThread() throws Exception {
        // each task runs on its own thread once the click has returned, or after five seconds
        final CountDownLatch clickReturned = new CountDownLatch(1);
        final AtomicBoolean clickWaited = new AtomicBoolean();
        final List<Thread> workers = new CopyOnWriteArrayList<>();
        // Each task gets its own thread, which waits for the click to return before running. If
        // the click blocked on a task, the worker would time out after five seconds and set
        // clickWaited. The list is copy-on-write because tasks may be handed over from worker
        // threads too.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(() -> {
                try {
                    if (!clickReturned.await(5, TimeUnit.SECONDS)) {
                        clickWaited.set(true);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                task.run();
            });
            workers.add(worker);
            worker.start();
        });
        final Dialog dialog = showOverOneResult();
        dialog.findViewById(R.id.ok).performClick();
        // Released only after performClick has returned.
        clickReturned.countDown();
        TestWait.until(() -> !dialog.isShowing());
        // Joining every worker makes sure their database writes are done before the count below.
        for (Thread worker : workers) {
            worker.join();
        }
        // Delivers results the workers posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(clickWaited.get());
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(activity).getReadableDatabase();
        // The single type-1 result is gone after recognition runs again.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "media_tags_js3"));
    }

    @Test
    public void aFailedResetKeepsTheOldResults() throws Exception {
        // the account server knows the account, the task server doesn't and refuses the reset
        Files.write(folder.newFile("account.json").toPath(),
                "{\"id\": 1001, \"chargeAccountId\": 2001}".getBytes(StandardCharsets.UTF_8));
        File data = folder.newFile("server.json");
        // The data file maps only the account request to that file, so every other request to this
        // server has no data behind it.
        Files.write(data.toPath(), "{\"files\": {\"www.app-server.example/api/account/account\": \"account.json\"}}"
                .getBytes(StandardCharsets.UTF_8));
        // The old server is stopped and the property points at the new one before the dialog is
        // shown.
        server.stop();
        server = ReplacementServer.start(data, 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        showOverOneResult().findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SQLiteDatabase db = JsbvSchemaHelper.getInstance(activity).getReadableDatabase();
        // The one type-1 result from showOverOneResult is still there.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "media_tags_js3"));
    }
}
