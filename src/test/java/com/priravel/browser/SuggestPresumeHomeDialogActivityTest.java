/*
 * Drives the presumed-home flow end to end against a ReplacementServer. The server data gains a
 * preHome for the first account, and HomePresumptionService runs synchronously and starts the
 * suggestion dialog. Tapping the dialog's button opens MyHomeActivity with the PreHomeResult, and
 * adding the place there registers a home on the server. Each step consumes the started-activity
 * intent that the previous step produced, so the order of the getNextStartedActivity calls
 * matters.
 */
package com.priravel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priravel.browser.data.HomeStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.PreHomeResult;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.geo.service.HomePresumptionService;
import jp.co.milarix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceIds.class, ShadowPlaceGeocoder.class})
public class SuggestPresumeHomeDialogActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        GeoTestDb.reset();
    }

    @After
    public void tearDown() throws Exception {
        // System properties are process-wide, so clearing the URL keeps a later test in the same
        // JVM from reaching this stopped server.
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
    }

    @Test
    public void presumedHomeIsSuggestedAndAcceptedIntoAHome() throws Exception {
        File data = tmp.newFile("data.json");
        // The stub file is only read. The edited copy lives in the temporary folder, and its
        // preHome coordinates equal ShadowPlaceGeocoder's STATION_LAT and STATION_LON.
        JsonObject store = JsonParser.parseString(new String(Files.readAllBytes(
                new File("stubs/server-data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // the server has presumed a home for account 1001
        store.getAsJsonArray("accounts").get(0).getAsJsonObject().add("preHome",
                JsonParser.parseString("{\"id\": 7001, \"lat\": 35.6812, \"lon\": 139.7671}"));
        Files.write(data.toPath(), store.toString().getBytes(StandardCharsets.UTF_8));
        server = ReplacementServer.start(data, 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // ten place uploads done long ago, one pre-home request left
        ContentResolver cr = app.getContentResolver();
        PreferenceAccessor.setBoolean(cr, "positioningEnabled", true);
        PreferenceAccessor.setInt(cr, "createPrePlaceHomeCount", 10);
        PreferenceAccessor.setInt(cr, "remainingNumberOfTimesRequestPreHome", 1);

        // handleIntent runs the service's work on the test thread, so the suggestion activity has
        // been started by the time the next line reads it.
        Robolectric.buildIntentService(HomePresumptionService.class, new Intent(app, HomePresumptionService.class))
                .create().handleIntent();
        Intent suggestion = shadowOf(app).getNextStartedActivity();
        assertEquals(SuggestPresumeHomeDialogActivity.class.getName(), suggestion.getComponent().getClassName());

        SuggestPresumeHomeDialogActivity dialog = Robolectric.buildActivity(SuggestPresumeHomeDialogActivity.class, suggestion)
                .setup().get();
        // Clicking group_button accepts the suggestion, and the next checks confirm it:
        // preHomeResult is cleared, a presumption time is stored and MyHomeActivity is started.
        dialog.findViewById(R.id.group_button).performClick();
        assertNull(PreferenceAccessor.getString(cr, "preHomeResult"));
        assertTrue(HomeStore.hasPresumeTime(app));
        Intent open = shadowOf(app).getNextStartedActivity();
        // The key is spelled out in full here, so it must match the key under which the dialog put
        // the extra.
        PreHomeResult pre = open.getParcelableExtra("com.priravel.browser.MyHomeActivity.EXTRA_PRE_HOME_RESULT");
        assertEquals(7001, pre.id);

        // the home screen opens on the presumed place; adding it registers the home
        final MyHomeActivity home = Robolectric.buildActivity(MyHomeActivity.class, open).setup().get();
        // The button's enabled state is set after setup returns, so it is polled before the click.
        TestWait.until(() -> home.findViewById(R.id.add_button).isEnabled());
        home.findViewById(R.id.add_button).performClick();
        // Polls the home list until it holds one entry. The 1e-6 tolerance below compares against
        // the longitude 139.7671 sent in preHome.
        TestWait.until(() -> JsbvClient.fetchUserHomes(home).size() == 1);
        assertEquals(139.7671, JsbvClient.fetchUserHomes(home).get(0).getLongitude(), 1e-6);
        assertTrue(home.isFinishing());
    }
}
