/*
 * Robolectric test that LocationFetcher.getLocation returns a GPS fix from the shadowed
 * LocationManager and removes its listener afterwards. getLocation blocks, so it runs on a single
 * worker thread while the test thread drives the main looper. The test first idles until a GPS
 * listener appears, then simulates a fix, then idles until the future completes. Both waits share
 * one deadline, and finally shuts the worker down.
 */
package jp.co.quatefen.dprofiler.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

// the library needs none of the app's start-up
@Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class LocationFetcherTest {

    @Test
    public void fixFromLocationManager() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Enables the GPS provider before the fetcher starts.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            // getLocation waits on a worker thread for steps it posts to the main looper
            Future<Location> result = worker.submit(new Callable<Location>() {
                @Override
                public Location call() throws Exception {
                    return LocationFetcher.getLocation(app, 100);
                }
            });
            // One deadline, 60000 ms from now, bounds both loops below even if their condition
            // never changes.
            long end = System.currentTimeMillis() + 60000L;
            while (lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty() && System.currentTimeMillis() < end) {
                // Idling runs whatever the worker posted to the main looper; the 10 ms sleep gives
                // the worker time to post more.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10L);
            }
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(35.68);
            fix.setLongitude(139.77);
            fix.setTime(System.currentTimeMillis());
            // Hands the fix to the listeners registered for its provider, here GPS.
            lm.simulateLocation(fix);
            while (!result.isDone() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10L);
            }
            // Any exception from getLocation comes out of get wrapped in an ExecutionException.
            Location got = result.get();
            assertEquals(35.68, got.getLatitude(), 1e-9);
            assertEquals(139.77, got.getLongitude(), 1e-9);
            // No listener may remain on any provider once the fix has been returned.
            assertEquals(true, lm.getLocationUpdateListeners().isEmpty());
        } finally {
            // shutdownNow interrupts the worker if getLocation is still blocked.
            worker.shutdownNow();
        }
    }
}
