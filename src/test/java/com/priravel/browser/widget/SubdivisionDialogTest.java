/*
 * Drives SubdivisionDialog inside a plain AppCompatActivity against a replacement server. Each
 * choice is checked through what it leaves behind: a next-show time in the preferences for later,
 * Long.MAX_VALUE for never, and a subdivision_tag row for now. Further tests show that the dialog
 * keeps its cluster across activity recreation, reports a server-side failure with a toast, and
 * still builds the place wording while the server is stopped. setUp runs AsyncTasks inline and
 * resets the database, and tearDown resets it again.
 */
package com.priravel.browser.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioButton;

import com.priravel.browser.R;
import com.priravel.browser.ShadowDeviceIds;

import java.io.File;

import jp.co.milarix.backup.provider.BackupAppInstaller;
import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.Cluster;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The account comes behind the licence check, with the companion's device ids (ShadowDeviceIds). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceIds.class)
public class SubdivisionDialogTest {
    /**
     * The preference that the later and never choices write for dog()'s cluster. Its name carries
     * the subdivision Dog.
     */
    private static final String KEY = "pref.key.subdivision_next_show_date_Dog_1";
    private ReplacementServer server;
    /**
     * Hosts the dialogs and is also the Context for the preference and database reads.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JsbvTestData.resetDatabase();
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Registers the backup package and its provider through this activity before any dialog
        // runs.
        BackupAppInstaller.install(activity);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
        JsbvTestData.resetDatabase();
    }

    /** A tag cluster "Animal" with the subdivision "Dog". */
    private static Cluster dog() {
        // Cluster type 2 with tag result "Animal" and estimation target "Dog", the values that KEY
        // and the subdivision_tag check rely on.
        Cluster cluster = new Cluster();
        cluster.clusterType = 2;
        cluster.mode = 1;
        cluster.clusterName = "Animal";
        cluster.tagResult = "Animal";
        cluster.estimationTarget = "Dog";
        return cluster;
    }

    /** Shows the dialog for a tag cluster "Dog" and confirms the given choice. */
    private void choose(int radio) {
        // Idling after show lets the fragment create its dialog, which confirm then finds as the
        // latest alert dialog.
        new SubdivisionDialog(dog()).show(activity.getSupportFragmentManager(), "subdivision");
        shadowOf(Looper.getMainLooper()).idle();
        confirm(radio);
    }

    private static void confirm(int radio) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(radio)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachChoiceIsCarriedOut() {
        // later: shown again in 30 days
        choose(R.id.radio2);
        // For example, a stored time of now plus 30 days, read a few milliseconds later, gives 29
        // whole days by integer division. That is why the range 29 to 30 is accepted.
        long next = AppUtils.getDefaultPrefs(activity).getLong(KEY, 0);
        long days = (next - System.currentTimeMillis()) / JsbvTestData.DAY;
        assertTrue(days >= 29 && days <= 30);
        // never for this subdivision
        choose(R.id.radio3);
        // Choosing never replaces the later time with Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, AppUtils.getDefaultPrefs(activity).getLong(KEY, 0));
        // now: the user tag and its subdivision are made on the server and stored
        choose(R.id.radio1);
        // Exactly one subdivision_tag row with tag_result "Animal" must exist after the now
        // choice.
        assertEquals(1, DatabaseUtils.queryNumEntries(JsbvSchemaHelper.getInstance(activity)
                .getReadableDatabase(), "subdivision_tag", "tag_result=?", new String[] {"Animal"}));
    }

    @Test
    public void theDialogKeepsItsClusterWhenTheScreenIsMadeAgain() {
        // A separate controller is used so that recreate can rebuild this host while the fragment
        // manager restores the dialog.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        new SubdivisionDialog(dog()).show(controller.get().getSupportFragmentManager(), "subdivision");
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog confirmed after recreate is the restored one, so the never result proves it
        // still holds dog().
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        confirm(R.id.radio3);
        // The same key is read through the setUp activity's preferences.
        assertEquals(Long.MAX_VALUE, AppUtils.getDefaultPrefs(activity).getLong(KEY, 0));
    }

    @Test
    public void aTagKnownOnlyToTheServerReportsTheFailure() {
        Cluster cluster = new Cluster();
        cluster.clusterType = 2;
        cluster.mode = 1;
        cluster.clusterName = "Animal";
        cluster.tagResult = "Animal";
        // The same tag cluster, but with the target "Sea".
        cluster.estimationTarget = "Sea";
        new SubdivisionDialog(cluster).show(activity.getSupportFragmentManager(), "subdivision");
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button is pressed without picking a radio button, and the failure must come
        // back as the tag_subdivision_failed toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tag_subdivision_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlaceIsOfferedWhileTheAccountCannotBeReached() {
        // The server is stopped before the dialog is shown, so the dialog builds its choices
        // without reaching the account.
        server.stop();
        Cluster cluster = new Cluster();
        // Cluster type 1 carries admin areas. The never option names adminArea2 "Shibuya" rather
        // than clusterName "Tokyo".
        cluster.clusterType = 1;
        cluster.mode = 1;
        cluster.clusterName = "Tokyo";
        cluster.adminArea1 = "Tokyo";
        cluster.adminArea2 = "Shibuya";
        new SubdivisionDialog(cluster).show(activity.getSupportFragmentManager(), "subdivision");
        shadowOf(Looper.getMainLooper()).idle();
        RadioButton radio3 = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.radio3);
        assertEquals("Never for Shibuya", radio3.getText().toString());
    }
}
