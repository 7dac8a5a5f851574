/*
 * Checks SyncRefresher's bookkeeping. A refresh starts JSBVSynchronizeService with the sync type
 * as an extra, and a second refresh while one is running starts nothing. Listeners hear start and
 * finish for the type. A full sync (type 0) counts as finished only once the done broadcasts for
 * types 1 to 4 have all arrived.
 */
package com.priravel.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.service.JSBVSynchronizeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncRefresherTest {
    /**
     * Listener calls are recorded in order, as "start N" or "finish N", so a whole sequence
     * compares as one string.
     */
    private final List<String> heard = new ArrayList<String>();
    private final SyncRefresher.RefreshListener listener = new SyncRefresher.RefreshListener() {
        @Override
        public void refreshStart(int type) {
            heard.add("start " + type);
        }

        @Override
        public void refreshFinish(int type, boolean hasContent) {
            heard.add("finish " + type);
        }
    };

    @Before
    public void setUp() throws Exception {
        GeoTestDb.reset();
    }

    @After
    public void tearDown() {
        // Called after every test, since each test registers its listener on the instance that
        // getInstance returns.
        SyncRefresher.release();
    }

    @Test
    public void syncRunsTheServiceAndListenersHearWhenItIsDone() {
        Application app = RuntimeEnvironment.getApplication();
        SyncRefresher refresher = SyncRefresher.getInstance(app);
        refresher.addListener(listener);

        refresher.refresh(3);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(JSBVSynchronizeService.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("extra_sync_type", -1));
        // a second request while the first runs is dropped
        refresher.refresh(2);
        assertEquals(null, shadowOf(app).getNextStartedService());

        // no account yet: the service reports the sync done at once
        Robolectric.buildIntentService(JSBVSynchronizeService.class, started).create().handleIntent();
        // The finish reaches the listener through the main looper, so nothing is heard until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start 3, finish 3]", heard.toString());
    }

    @Test
    public void aFullSyncIsDoneOnceItsFourPartsAreDone() {
        Application app = RuntimeEnvironment.getApplication();
        SyncRefresher refresher = SyncRefresher.getInstance(app);
        refresher.addListener(listener);
        refresher.refresh(0);
        for (int type = 1; type <= 4; type++) {
            app.sendBroadcast(new Intent("broadcast_action_sync_done").putExtra("extra_sync_type", type));
            shadowOf(Looper.getMainLooper()).idle();
            // Worked case: after types 1, 2 and 3 the list still lacks "finish 0", and the
            // broadcast for type 4 completes the set and adds it.
            assertEquals(type == 4, heard.contains("finish 0"));
        }
    }
}
