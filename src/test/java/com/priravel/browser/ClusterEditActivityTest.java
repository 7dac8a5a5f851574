/*
 * Walks the tag editing screen end to end against a ReplacementServer started from stub data:
 * adding a tag opens AddClusterActivity for result, its answer is fed back, and confirming sends
 * the attachment to the server and stores it locally. setUp points ServerUrl at the server through
 * a system property and resets the database; tearDown undoes both, so each test starts from an
 * empty store and no later test reaches this server. AsyncTask work runs at once on the calling
 * thread, and its results arrive when the main looper idles.
 */
package com.priravel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.priravel.browser.widget.TagEditItemView;

import java.io.File;

import jp.co.milarix.backup.provider.BackupAppInstaller;
import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.Media;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.client.UserDefCluster;
import jp.co.milarix.jsbv.database2.UserClusterDao;
import jp.co.milarix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The account comes behind the licence check, with the companion's device ids (ShadowDeviceIds). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceIds.class)
public class ClusterEditActivityTest {
    /**
     * Started anew for each test and stopped in tearDown.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JsbvTestData.resetDatabase();
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        BackupAppInstaller.install(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
        JsbvTestData.resetDatabase();
    }

    /**
     * True when any recorded request contains path as a substring, so a base path or query string
     * around it does not matter.
     */
    private boolean served(String path) {
        for (String request : server.requests()) {
            if (request.contains(path)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aNewTagIsAddedToThePhotoOnTheServer() {
        Media media = new Media();
        // serverId 4001 is the value looked up again in the final assertion.
        media.serverId = 4001;
        media.js3Id = 4001;
        media.chargeAccountId = 2001;
        ClusterEditActivity edit = Robolectric.buildActivity(ClusterEditActivity.class,
                new Intent().putExtra("media", media)).setup().get();
        edit.findViewById(R.id.addTag).performClick();
        // The started intent is reused as is to build AddClusterActivity, so the picker sees
        // exactly the extras the edit screen sent.
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(2, request.intent.getIntExtra("cluster_type", -1));

        AddClusterActivity add = Robolectric.buildActivity(AddClusterActivity.class, request.intent).setup().get();
        ((EditText) add.findViewById(R.id.clusterEditText)).setText("Beach");
        // Confirming the new name creates the tag on the server before the result is set, as the
        // request check below shows.
        shadowOf(add).clickMenuItem(R.id.menu_tag_fix);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Intent added = shadowOf(add).getResultIntent();
        UserDefCluster tag = added.getParcelableExtra("result_cluster");
        assertTrue(served("/api/tag/createUserTag"));

        // receiveResult hands the picker's answer to the edit screen together with the original
        // request intent.
        shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, added);
        LinearLayout tags = edit.findViewById(R.id.editTagList);
        assertTrue(((TagEditItemView) tags.getChildAt(tags.getChildCount() - 1)).isChecked());
        shadowOf(edit).clickMenuItem(R.id.menu_tag_fix);
        // Idling lets the update's posted result reach the activity before its result code is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("extra_exist_update", false));
        assertTrue(served("/api/tag/tagAttacheUpdate"));
        // The local table now links the media to the new tag's server id.
        assertNotNull(new UserClusterDao(edit).findMediaTagId(2, 2, 4001, tag.serverId));
    }
}
