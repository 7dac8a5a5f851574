/*
 * Names the faces of one photo through the person-name screen against a replacement server. Setup
 * stores media 4001 and ties it to account 2001. The test passes a single FaceGroupPeople in the
 * intent, types a name and confirms from the menu. It then checks that a person with that name
 * exists and that the returned face carries that person's server id and a displayFlag of 0.
 */
package com.priravel.browser.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.priravel.browser.R;
import com.priravel.browser.ShadowDeviceIds;

import java.io.File;
import java.util.ArrayList;

import jp.co.milarix.backup.provider.BackupAppInstaller;
import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.FaceGroupPeople;
import jp.co.milarix.jsbv.client.Person;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.database2.PeopleDao;
import jp.co.milarix.jsbv.provider.JSBVRecognitionProvider;
import jp.co.milarix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The account comes behind the licence check, with the companion's device ids (ShadowDeviceIds). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceIds.class)
public class SetPersonNameActivityTest {
    private ReplacementServer server;
    /**
     * The application context, used for the provider update in setUp and the person lookup in the
     * test.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Runs AsyncTasks inline, so the save has finished when the test reads the result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JsbvTestData.resetDatabase();
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        BackupAppInstaller.install(app);
        // media 4001 of account 2001, whose face group 1301 the server holds
        JsbvTestData.media(app.getContentResolver(), true, 4001, 1589544000000L);
        ContentValues cv = new ContentValues();
        cv.put("charge_account_id", 2001);
        // The update has no selection, so it sets charge_account_id to 2001 on every media row.
        // After the reset, only media 4001 exists.
        app.getContentResolver().update(JSBVRecognitionProvider.MEDIAS_JS3, cv, null, null);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
        JsbvTestData.resetDatabase();
    }

    @Test
    public void aNameIsGivenToTheFacesOfAPhoto() {
        // The face points at server group 1301 and file 4001, the media seeded in setUp. It starts
        // with displayFlag 1, so the change to 0 is visible.
        FaceGroupPeople face = new FaceGroupPeople();
        face.serverId = 1301;
        face.fileId = 4001;
        face.storageType = 2;
        face.faceNumber = 1;
        face.displayFlag = 1;
        ArrayList<FaceGroupPeople> faces = new ArrayList<FaceGroupPeople>();
        faces.add(face);
        // The intent carries cluster type 4, storage type 2 and the one-face list under
        // face_group_people_list.
        SetPersonNameActivity activity = Robolectric.buildActivity(SetPersonNameActivity.class, new Intent()
                .putExtra("cluster_type", 4).putExtra("storage_type", 2)
                .putParcelableArrayListExtra("face_group_people_list", faces)).setup().get();
        ((EditText) activity.findViewById(R.id.personNameEditText)).setText("Hanako");
        // The menu item triggers the save. Idling the main looper lets posted work run before the
        // result is read.
        shadowOf(activity).clickMenuItem(R.id.menu_tag_fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The person is looked up by the typed name "Hanako" and must exist.
        Person person = PeopleDao.findUserPeopleByName(app, "Hanako");
        assertNotNull(person);
        FaceGroupPeople named = shadowOf(activity).getResultIntent()
                .<FaceGroupPeople>getParcelableArrayListExtra("result_cluster").get(0);
        // The face returned under result_cluster links to that person through userPeopleId.
        assertEquals(person.serverId, named.userPeopleId);
        assertEquals(0, named.displayFlag);
    }
}
