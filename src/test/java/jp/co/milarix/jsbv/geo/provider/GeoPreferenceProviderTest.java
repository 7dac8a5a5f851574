/*
 * Reads and writes typed preferences with PreferenceAccessor, through the content resolver. Unset
 * keys return their defaults, and each setter reports success. Values come back with the type they
 * were written as. A key the provider does not know throws IllegalStateException.
 */
package jp.co.milarix.jsbv.geo.provider;

import android.content.ContentResolver;

import jp.co.milarix.jsbv.geo.GeoTestDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class GeoPreferenceProviderTest {

	@Before
	public void setUp() throws Exception {
		GeoTestDb.reset();
	}

	@Test
	public void preferencesKeepTheirTypesAndDefaults() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		// defaults come from the provider's maps
		assertFalse(PreferenceAccessor.getBoolean(cr, "positioningEnabled"));
		assertEquals(10, PreferenceAccessor.getInt(cr, "remainingNumberOfTimesRequestPreHome"));
		assertNull(PreferenceAccessor.getString(cr, "preHomeResult"));

		assertTrue(PreferenceAccessor.setBoolean(cr, "positioningEnabled", true));
		assertTrue(PreferenceAccessor.setDouble(cr, "lastLocationFixedLatitude", 35.681236));
		// A long beyond int range checks that the value is not narrowed on its way through the
		// provider.
		assertTrue(PreferenceAccessor.setLong(cr, "lastLocationFixedDate", 1714523405000L));
		assertTrue(PreferenceAccessor.setString(cr, "preHomeResult", "{\"id\":1}"));

		assertTrue(PreferenceAccessor.getBoolean(cr, "positioningEnabled"));
		// Compared with zero tolerance, so the double must survive exactly.
		assertEquals(35.681236, PreferenceAccessor.getDouble(cr, "lastLocationFixedLatitude"), 0);
		assertEquals(1714523405000L, PreferenceAccessor.getLong(cr, "lastLocationFixedDate"));
		assertEquals("{\"id\":1}", PreferenceAccessor.getString(cr, "preHomeResult"));
	}

	@Test
	public void unknownKeyIsRefused() {
		try {
			PreferenceAccessor.getBoolean(RuntimeEnvironment.getApplication().getContentResolver(), "noSuchKey");
			// Reached only if the unknown key is accepted.
			fail();
		} catch (IllegalStateException expected) {
		}
	}
}
