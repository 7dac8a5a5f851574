/*
 * Robolectric test of the provider from CellProviderFactory.create(), which reads cell ids from a
 * shadowed TelephonyManager. It first supplies a cell info list with LTE and WCDMA cells, where
 * one LTE cell's id is Integer.MAX_VALUE and must not appear. It expects each remaining id paired
 * with its radio type. It then sets the list to null and a GSM cell location, and expects the id
 * from that location instead. Results are compared as sets, so order doesn't matter.
 */
package jp.co.quatefen.dprofiler.cell;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;

// the library needs none of the app's start-up
@Config(application = android.app.Application.class)
@RunWith(RobolectricTestRunner.class)
public class CellProviderFactoryTest {

    @Test
    public void cellIdsFromTelephonyManager() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants both permissions up front so none of the reads below is refused.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setAllCellInfo(Arrays.<CellInfo>asList(
                CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(6699).build()).build(),
                CellInfoWcdmaBuilder.newBuilder().setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setCid(42).build()).build(),
                // an unknown id is dropped
                CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(Integer.MAX_VALUE).build()).build()));

        // Expected: LTE ci 6699 and WCDMA cid 42, each as a CellId with its radio type; the third
        // cell adds nothing.
        assertEquals(new HashSet<>(Arrays.asList(new CellId(RadioType.LTE_API17, 6699), new CellId(RadioType.WCDMA_API18, 42))),
                CellProviderFactory.create().getCellIds(app, tm));

        // no cell info list: the legacy cell location is read instead
        GsmCellLocation legacy = new GsmCellLocation();
        // lac 1 and cid 77; only the cid reaches the result, tagged GSM_API1.
        legacy.setLacAndCid(1, 77);
        // The same TelephonyManager is reused, but with a null list and a fresh provider from
        // create().
        shadowOf(tm).setAllCellInfo(null);
        shadowOf(tm).setCellLocation(legacy);
        assertEquals(new HashSet<>(Arrays.asList(new CellId(RadioType.GSM_API1, 77))), CellProviderFactory.create().getCellIds(app, tm));
    }
}
