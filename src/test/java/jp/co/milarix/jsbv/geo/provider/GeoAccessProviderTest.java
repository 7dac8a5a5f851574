/*
 * Checks that querying the geo access provider's getgeodb/v1 path for an image path throws
 * SecurityException when the caller is not verified.
 */
package jp.co.milarix.jsbv.geo.provider;

import android.net.Uri;

import jp.co.milarix.jsbv.geo.GeoTestDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GeoAccessProviderTest {

	@Before
	public void setUp() throws Exception {
		GeoTestDb.reset();
	}

	@Test
	public void unverifiedCallerIsRefused() {
		try {
			RuntimeEnvironment.getApplication().getContentResolver().query(
					Uri.parse("content://jp.co.milarix.jsbv.geo.provider.geoaccessprovider/getgeodb/v1"),
					null, null, new String[] { "/sdcard/DCIM/a.jpg" }, null);
			// Reached only if the query returns instead of throwing.
			fail();
		} catch (SecurityException expected) {
		}
	}
}
