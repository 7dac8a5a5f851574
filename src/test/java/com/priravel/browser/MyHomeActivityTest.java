/*
 * Robolectric tests that drive MyHomeActivity against a ReplacementServer loaded from
 * stubs/server-data.json, with ServerUrl.PROPERTY pointing the client at the server's base URL.
 * Each test starts its own server, and tearDown stops it and clears the property. Adding a home
 * finishes asynchronously, so results are read back from the server through
 * JsbvClient.fetchUserHomes, which is polled until the expected count appears. Assertions compare
 * positions against ShadowPlaceGeocoder's STATION_LAT and STATION_LON.
 */
package com.priravel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.List;

import com.priravel.browser.data.HomeStore;

import jp.co.milarix.jsbv.client.HomeLocation;
import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.PreHomeResult;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.geo.GeoTestDb;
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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceIds.class, ShadowPlaceGeocoder.class})
public class MyHomeActivityTest {
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        // Resets GeoTestDb before every test so each test starts from the same geo state.
        GeoTestDb.reset();
    }

    @After
    public void tearDown() {
        // Clearing the property keeps a later test from reaching this test's stopped server.
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
    }

    // Sends a down and then an up at the same point, 10 ms apart, so the view gets one short tap
    // rather than a drag.
    private static void tap(View v, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    // Polls until the server reports exactly n homes, then fetches once more to return the list;
    // callers take index 0 and 1 as the first and second home added.
    private static List<HomeLocation> homesAfter(final Context c, final int n) throws Exception {
        TestWait.until(() -> JsbvClient.fetchUserHomes(c).size() == n);
        return JsbvClient.fetchUserHomes(c);
    }

    @Test
    public void homesAreAddedByAddressSearchAndByMapTap() throws Exception {
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        Context app = RuntimeEnvironment.getApplication();
        // GPS is switched off before the activity starts, so no GPS fix takes part in the homes
        // this test adds.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MyHomeActivity a = Robolectric.buildActivity(MyHomeActivity.class).setup().get();
        // Waits until a dialog has been shown and closed again, so the screen is past what it
        // displays while starting before any view is touched.
        TestWait.until(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());

        ((EditText) a.findViewById(R.id.search_text)).setText("Tokyo Station");
        a.findViewById(R.id.search_button).performClick();
        a.findViewById(R.id.add_button).performClick();
        // The searched place becomes the first home; its latitude must match the station to within
        // 1e-6.
        HomeLocation station = homesAfter(a, 1).get(0);
        assertEquals(ShadowPlaceGeocoder.STATION_LAT, station.getLatitude(), 1e-6);

        a.findViewById(R.id.plus_button).performClick();
        View map = a.getFragmentManager().findFragmentById(R.id.map).getView();
        // A laid-out width above 100 px puts x = 5 well left of the centre, which the longitude
        // check below relies on.
        assertTrue(map.getWidth() > 100);
        // a tap left of the middle: a place west of the station
        tap(map, 5, map.getHeight() / 2f);
        a.findViewById(R.id.add_button).performClick();
        HomeLocation tapped = homesAfter(a, 2).get(1);
        // The tap is at half the height, so the latitude stays within 0.001 of the station, while
        // the longitude must lie more than 0.005 to the west.
        assertEquals(ShadowPlaceGeocoder.STATION_LAT, tapped.getLatitude(), 0.001);
        assertTrue(tapped.getLongitude() < ShadowPlaceGeocoder.STATION_LON - 0.005);
    }

    @Test
    public void theSameHomeIsNotAddedTwice() throws Exception {
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        Context app = RuntimeEnvironment.getApplication();
        // at this latitude sin² + cos² comes out a little above 1
        Intent open = new Intent(app, MyHomeActivity.class).putExtra("com.priravel.browser.MyHomeActivity.EXTRA_PRE_HOME_RESULT",
                PreHomeResult.fromJson(new JSONObject("{\"id\": 7001, \"lat\": 35.6053, \"lon\": 139.7671}")));
        // The PreHomeResult extra gives the screen a place to add without a search; the add button
        // is enabled once that place is ready.
        final MyHomeActivity first = Robolectric.buildActivity(MyHomeActivity.class, open).setup().get();
        TestWait.until(() -> first.findViewById(R.id.add_button).isEnabled());
        first.findViewById(R.id.add_button).performClick();
        homesAfter(first, 1);
        // the reload after the add ends by setting the home flag on the main thread
        TestWait.until(() -> HomeStore.isHomeSet(app));

        // the same place again: the screen lists the home, and a second add is refused
        final MyHomeActivity second = Robolectric.buildActivity(MyHomeActivity.class, open).setup().get();
        TestWait.until(() -> second.findViewById(R.id.plus_button).getVisibility() == View.VISIBLE);
        second.findViewById(R.id.plus_button).performClick();
        second.findViewById(R.id.add_button).performClick();
        // A refused add leaves the activity open, and the server still holds a single home.
        assertFalse(second.isFinishing());
        assertEquals(1, JsbvClient.fetchUserHomes(second).size());
    }
}
