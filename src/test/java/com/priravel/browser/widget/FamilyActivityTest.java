/*
 * Runs the family screen against a replacement server, with one server face group stored locally,
 * image file included. The test moves that face from the candidate grid into the family grid
 * through the pull-up panel and a confirmation, then rejects it back. After each step it checks
 * both grid counts and the select_flag column of face_group_js3.
 */
package com.priravel.browser.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.GridView;

import com.priravel.browser.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.co.milarix.backup.provider.BackupAppInstaller;
import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.FaceGroup;
import jp.co.milarix.jsbv.client.FaceGroupRepository;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FamilyActivityTest {
    private ReplacementServer server;
    /**
     * A writable handle is kept so the test can count face_group_js3 rows directly.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // Runs every AsyncTask inline on the calling thread, so loads and saves finish before the
        // next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The database is reset here and again in tearDown, so face rows do not carry over between
        // tests.
        JsbvTestData.resetDatabase();
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        Context ctx = RuntimeEnvironment.getApplication();
        // Registers the backup app package and its provider in the shadow package manager before
        // the fetch and the screen run.
        BackupAppInstaller.install(ctx);
        // the server's home face group 1501, with its face image on the device
        db = JsbvSchemaHelper.getInstance(ctx).getWritableDatabase();
        // Fetches face groups for account 2001 and keeps the first. An empty answer would throw
        // IndexOutOfBoundsException here.
        FaceGroup face = FaceGroupRepository.fetchFromServer(ctx, null, 2001L).get(0);
        FaceGroupRepository.insertFace(db, 2, face);
        // Copies the image to the path the repository derives for this face, creating missing
        // folders first and replacing any earlier copy.
        File image = new File(FaceGroupRepository.getJs3FacePath(ctx, face));
        image.getParentFile().mkdirs();
        Files.copy(new File("stubs/server-files/face.jpeg").toPath(), image.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
        JsbvTestData.resetDatabase();
    }

    private static void pick(GridView grid) {
        // Always clicks position 0 with a view built by the adapter, so it picks the first item of
        // whichever grid is passed in.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
    }

    private static void confirm() {
        // Presses the positive button of the newest alert dialog. It then idles the main looper so
        // posted work and list refreshes run before the assertions.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aFaceIsAddedToTheFamilyAndRejectedAgain() {
        FamilyActivity activity = Robolectric.buildActivity(FamilyActivity.class).setup().get();
        GridView candidates = activity.findViewById(R.id.list_view);
        GridView family = activity.findViewById(R.id.familyList);
        // The single seeded face starts as a candidate, and the family grid starts empty.
        assertEquals(1, candidates.getCount());
        assertEquals(0, family.getCount());

        // The pull-up button opens the panel, which is checked as displayed before a face is
        // picked from it.
        activity.findViewById(R.id.pullup).performClick();
        assertTrue(((SlideBottomPanel) activity.findViewById(R.id.sbv)).isPanelDisplayed());
        pick(candidates);
        activity.findViewById(R.id.addFamily).performClick();
        // Idling lets the confirmation dialog appear before confirm looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        confirm();
        assertEquals(1, family.getCount());
        assertEquals(0, candidates.getCount());
        // The move shows up in the table as exactly one row with select_flag 1.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "face_group_js3", "select_flag=1"));

        // Reject mode is chosen from the menu. The face is then picked from the family grid and
        // rejected, which returns it to the candidates and clears select_flag.
        shadowOf(activity).clickMenuItem(R.id.reject);
        pick(family);
        activity.findViewById(R.id.rejectButton).performClick();
        confirm();
        assertEquals(0, family.getCount());
        assertEquals(1, candidates.getCount());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "face_group_js3", "select_flag=1"));
    }
}
