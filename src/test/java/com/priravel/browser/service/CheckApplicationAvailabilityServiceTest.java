/*
 * Starts a stub server whose data is a copy of the stub file with licenseWithdrawn set, then runs
 * CheckApplicationAvailabilityService once. The service's static availability state is read
 * afterwards. With the flag false the state is 1, isAvailable is false and no activity starts.
 * With it true the state is 2, isAvailable is true and MainActivity is opened.
 */
package com.priravel.browser.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priravel.browser.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.geo.GeoTestDb;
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

@RunWith(RobolectricTestRunner.class)
public class CheckApplicationAvailabilityServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        GeoTestDb.reset();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
        // availabilityState is static, so it would carry into the next test; reflection puts it
        // back to 0.
        Field state = CheckApplicationAvailabilityService.class.getDeclaredField("availabilityState");
        state.setAccessible(true);
        state.setInt(null, 0);
    }

    private Application check(boolean withdrawn) throws Exception {
        File data = tmp.newFile("data.json");
        JsonObject store = JsonParser.parseString(new String(Files.readAllBytes(
                new File("stubs/server-data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // The only change from the shared stub data is this one flag.
        store.addProperty("licenseWithdrawn", withdrawn);
        Files.write(data.toPath(), store.toString().getBytes(StandardCharsets.UTF_8));
        server = ReplacementServer.start(data, 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // unchecked: the first ask starts the check and does not close screens
        assertFalse(CheckApplicationAvailabilityService.isAvailable());
        // handleIntent runs the service's intent handling on this thread, so the state is set once
        // it returns.
        Robolectric.buildIntentService(CheckApplicationAvailabilityService.class,
                new Intent(app, CheckApplicationAvailabilityService.class)).create().handleIntent();
        return app;
    }

    @Test
    public void licencePageInPlaceIsState1() throws Exception {
        Application app = check(false);
        assertEquals(1, CheckApplicationAvailabilityService.getAvailabilityState());
        assertFalse(CheckApplicationAvailabilityService.isAvailable());
        // No activity was started during the check.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withdrawnServiceIsState2AndOpensMain() throws Exception {
        Application app = check(true);
        assertEquals(2, CheckApplicationAvailabilityService.getAvailabilityState());
        assertTrue(CheckApplicationAvailabilityService.isAvailable());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
