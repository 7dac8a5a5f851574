/*
 * Exercises HomeStore through the listener it is attached with. With ShadowDeviceIds and a
 * ReplacementServer, attaching, adding and removing each end in one onHomesLoaded call, and the
 * address list follows the server's. Without them, the first load reports onHomesFailed. Each step
 * waits for its event count before asserting, since the callbacks arrive later.
 */
package com.priravel.browser.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.priravel.browser.ShadowDeviceIds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class HomeStoreTest {
    private final List<String> heard = new ArrayList<String>();
    private final HomeStore.HomeStoreListener listener = new HomeStore.HomeStoreListener() {
        @Override
        public void onHomesLoaded() {
            heard.add("loaded");
        }

        @Override
        public void onHomesFailed() {
            heard.add("failed");
        }
    };

    /**
     * Polls until at least the given number of events has arrived. The wait ends after about a
     * minute even if they never do, so the assertion that follows reports the shortfall.
     */
    private void waitFor(final int events) throws Exception {
        ImageLoadTest.waitUntil(() -> heard.size() >= events);
    }

    @Before
    public void setUp() throws Exception {
        GeoTestDb.reset();
    }

    @Test
    @Config(shadows = ShadowDeviceIds.class)
    public void homesAreListedAddedAndDeletedOnTheServer() throws Exception {
        ReplacementServer server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            HomeStore store = new HomeStore(app);
            store.attach(app, listener);
            waitFor(1);
            assertEquals(0, store.getAddresses().size());

            // The new place has timestamp 0 locally, and after the reload the entry carries 5000
            // from the server.
            store.addAddress(app, new PlaceInfo(0, "Home", 35.68, 139.76), null);
            waitFor(2);
            assertEquals(1, store.getAddresses().size());
            // the server's list replaced the local entry: it carries the id the server gave
            assertEquals(5000, store.getAddresses().get(0).timestamp);
            assertEquals(true, HomeStore.isHomeSet(app));

            store.removeAddress(app, 0);
            waitFor(3);
            // Three loaded events arrive, one each for attach, add and remove, and none reports
            // failure.
            assertEquals("[loaded, loaded, loaded]", heard.toString());
            assertEquals(0, store.getAddresses().size());
        } finally {
            server.stop();
            System.clearProperty(ServerUrl.PROPERTY);
        }
    }

    @Test
    public void aFailedLoadTellsTheListener() throws Exception {
        // This test's @Config has no ShadowDeviceIds, and no server URL is set.
        Application app = RuntimeEnvironment.getApplication();
        HomeStore store = new HomeStore(app);
        // the account calls are refused from the app's start, so the list cannot be fetched
        store.attach(app, listener);
        waitFor(1);
        assertEquals("[failed]", heard.toString());
    }
}
