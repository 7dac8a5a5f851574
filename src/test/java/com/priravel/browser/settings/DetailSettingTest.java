/*
 * Exercises the detail settings screen against a replacement server that is restarted for every
 * test. Turning location or pickup off goes through a confirmation dialog and a sync. The tests
 * then check the server account fields, the local positioning preference, the recognition provider
 * tables and the photo_album delete flag. A stopped server shows that a refused sync turns the
 * switch back and keeps the data. Further checks cover the local quality switch, a terms entry
 * opening its help page, and a country setting derived from a simulated location fix through the
 * shadowed geocoder.
 */
package com.priravel.browser.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.webkit.WebView;

import com.priravel.browser.HelpInitActivity;
import com.priravel.browser.R;
import com.priravel.browser.ShadowDeviceIds;
import com.priravel.browser.ShadowPlaceGeocoder;
import com.priravel.browser.TestWait;
import com.priravel.browser.analytics.AnalyticsTracker;
import com.priravel.browser.widget.LoadingDialog;

import java.io.File;

import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.client.request.StringPair;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.provider.JSBVRecognitionProvider;
import jp.co.milarix.server.ReplacementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceIds.class, ShadowPlaceGeocoder.class})
public class DetailSettingTest {
    // Started in setUp and stopped in tearDown, so a test that stops it must start a new one
    // before it ends.
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        GeoTestDb.reset();
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
        LoadingDialog.dismiss();
    }

    // Reads the account JSON from the server with the key "manage-device-1", so the assertions see
    // what the sync stored there rather than local state.
    private JSONObject account(DetailSetting a) throws Exception {
        return JsbvClient.fetchAccount(a, new StringPair.StringPairBuilder().setKey("manage-device-1").build()).body;
    }

    // Counts every row the provider returns for the URI, with no selection.
    private static int count(ContentResolver r, android.net.Uri uri) {
        try (Cursor c = r.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /** Turns a checkbox off the way a tap does, confirms the warning and waits for the sync. */
    private static CheckBoxPreference switchOff(DetailSetting a, String key) throws Exception {
        // performClick goes through the preference's normal click path, which opens the warning
        // dialog that the next line confirms.
        CheckBoxPreference box = (CheckBoxPreference) a.findPreference(key);
        box.performClick(a.getPreferenceScreen());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
        // Returning before the loading dialog hides would let callers read the box and the account
        // before the sync ends.
        TestWait.until(() -> !LoadingDialog.isShowing());
        return box;
    }

    // Adds one photo album titled "Trip", with every listed column set to 0, delete_flag included.
    // A later delete_flag of 1 can therefore only come from the code under test.
    private static SQLiteDatabase addPhotoAlbum(Context app) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(app).getWritableDatabase();
        ContentValues album = new ContentValues();
        for (String col : new String[] {"server_id", "data_type", "album_type", "baby_flag", "front_file_id",
                "start_datetime", "end_datetime", "print_flag", "delete_flag", "v_sync_version"}) {
            album.put(col, 0);
        }
        album.put("title_name", "Trip");
        db.insert("photo_album", null, album);
        return db;
    }

    // Reads only the first photo_album row, which is enough because addPhotoAlbum inserts exactly
    // one per test.
    private static int deleteFlag(SQLiteDatabase db) {
        try (Cursor c = db.rawQuery("SELECT delete_flag FROM photo_album", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void switchesChangeTheAccountAndClearTheLocalData() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ContentResolver r = app.getContentResolver();
        // The account, both features and positioning all start on, so each switch-off has
        // something to undo.
        BrowserSettings.setJsbvAccount(app, true);
        BrowserSettings.setEnableLocation(app, true);
        BrowserSettings.setEnablePickup(app, true);
        PreferenceAccessor.setBoolean(r, "positioningEnabled", true);
        // Cluster 11 (unnamed) and cluster 21 ("beach") are both tagged to media 101, giving one
        // tag row per cluster for the counts below.
        JsbvTestData.cluster(r, true, 11, 1, null, 0);
        JsbvTestData.cluster(r, true, 21, 2, "beach", 1);
        JsbvTestData.media(r, true, 101, System.currentTimeMillis());
        JsbvTestData.tag(r, true, 11, 101);
        JsbvTestData.tag(r, true, 21, 101);
        SQLiteDatabase db = addPhotoAlbum(app);

        DetailSetting a = Robolectric.buildActivity(DetailSetting.class).setup().get();
        // Waiting for the loading dialog to hide keeps the clicks from racing the screen's initial
        // load.
        TestWait.until(() -> !LoadingDialog.isShowing());

        // quality improve is a local switch
        ((CheckBoxPreference) a.findPreference("enable_quality_improve")).performClick(a.getPreferenceScreen());
        // The click must reach both the stored setting and the enabled field of the
        // AnalyticsTracker singleton, which is read by reflection.
        assertTrue(BrowserSettings.isEnableQualityImprove(a));
        assertTrue((Boolean) ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(AnalyticsTracker.class, "instance"), "enabled"));

        // Turning location off sets the account's setGeo to 0 and disables positioning. It also
        // empties the place table and leaves one of the two tag rows.
        assertFalse(switchOff(a, "enable_location").isChecked());
        assertEquals(0, account(a).getInt("setGeo"));
        assertFalse(PreferenceAccessor.getBoolean(r, "positioningEnabled"));
        assertEquals(0, count(r, JSBVRecognitionProvider.PLACE_JS3));
        assertEquals(1, count(r, JSBVRecognitionProvider.TAG_JS3));

        // Turning pickup off then sets setReco to 0 and removes the last tag row.
        assertFalse(switchOff(a, "enable_pickup").isChecked());
        JSONObject account = account(a);
        assertEquals(0, account.getInt("setReco"));
        assertEquals(0, count(r, JSBVRecognitionProvider.TAG_JS3));
        // both features off: the photo albums go too
        assertEquals(1, deleteFlag(db));

        // a terms entry opens its page
        a.findPreference("geo_term").performClick(a.getPreferenceScreen());
        // The help activity is built from the intent the settings screen started, so the URL check
        // covers the extras that screen actually sent.
        HelpInitActivity help = Robolectric.buildActivity(HelpInitActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("https://www.help-docs.example/viewer/geo_agreement_en.html",
                shadowOf((WebView) help.findViewById(R.id.help_init)).getLastLoadedUrl());
    }

    @Test
    public void aRefusedSyncTurnsTheSwitchBackAndKeepsTheData() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BrowserSettings.setJsbvAccount(app, true);
        BrowserSettings.setEnableLocation(app, true);
        JsbvTestData.cluster(app.getContentResolver(), true, 11, 1, null, 0);
        SQLiteDatabase db = addPhotoAlbum(app);
        DetailSetting a = Robolectric.buildActivity(DetailSetting.class).setup().get();
        TestWait.until(() -> !LoadingDialog.isShowing());
        // pickup is off, so a sync that turned location off would delete the photo albums too
        BrowserSettings.setEnablePickup(app, false);

        // With the server stopped, the sync behind the switch cannot succeed.
        server.stop();
        // After the confirmation the box is checked again and the location setting stays on. The
        // place row and the album's delete_flag of 0 both remain.
        assertTrue(switchOff(a, "enable_location").isChecked());
        assertTrue(BrowserSettings.isEnableLocation(a));
        assertEquals(1, count(app.getContentResolver(), JSBVRecognitionProvider.PLACE_JS3));
        assertEquals(0, deleteFlag(db));
        // A new server is started so that tearDown has a running one to stop.
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
    }

    @Test
    public void theCountryComesFromTheFirstLocationFix() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted before the screen is created, so it starts with
        // location access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        DetailSetting a = Robolectric.buildActivity(DetailSetting.class).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.6812);
        fix.setLongitude(139.7671);
        // The shadow LocationManager hands the fix to registered listeners. Idling the main looper
        // then runs whatever the screen posts in response before the check.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // the geocoder places the fix in Japan
        assertEquals("JP", BrowserSettings.getCountrySetting(a));
    }
}
