/*
 * Robolectric test of WorkControl's storage keyed by work id. Saving twice for id 7 keeps only the
 * later time, id 8 is kept apart, and deleting id 7 leaves id 8 intact.
 */
package jp.co.quatefen.dprofiler.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

// the library needs none of the app's start-up
@Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class WorkControlTest {

    @Test
    public void saveFindDelete() {
        Context context = RuntimeEnvironment.getApplication();
        // find gives null for an id that was never saved.
        assertNull(WorkControl.find(context, 7));

        WorkControl.saveNextWorkTime(context, 7, 1000L);
        // The second save for id 7 replaces 1000 with 2000; find must return 2000.
        WorkControl.saveNextWorkTime(context, 7, 2000L);
        WorkControl.saveNextWorkTime(context, 8, 3000L);
        WorkControl c = WorkControl.find(context, 7);
        assertEquals(Integer.valueOf(7), c.workId);
        assertEquals(Long.valueOf(2000L), c.nextWorkTime);

        WorkControl.delete(context, 7);
        assertNull(WorkControl.find(context, 7));
        assertEquals(Long.valueOf(3000L), WorkControl.find(context, 8).nextWorkTime);
    }
}
