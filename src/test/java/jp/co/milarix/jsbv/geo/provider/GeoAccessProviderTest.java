package jp.co.milarix.jsbv.geo.provider;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GeoAccessProviderTest {

	@Test
	public void unverifiedCallerIsRefused() {
		try {
			RuntimeEnvironment.getApplication().getContentResolver().query(
					Uri.parse("content://jp.co.milarix.jsbv.geo.provider.geoaccessprovider/getgeodb/v1"),
					null, null, new String[] { "/sdcard/DCIM/a.jpg" }, null);
			fail();
		} catch (SecurityException expected) {
		}
	}
}
