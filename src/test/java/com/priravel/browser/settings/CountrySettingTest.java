/*
 * Opens the country picker with a country code extra and moves the spinner to France. It then
 * checks that the change button returns the new code as the activity result and also stores it
 * where BrowserSettings.getCountrySetting reads it.
 */
package com.priravel.browser.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import com.priravel.browser.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CountrySettingTest {

    @Test
    public void pickedCountryIsSavedAndReturned() {
        // the location tab asks with the country it shows
        CountrySetting a = Robolectric.buildActivity(CountrySetting.class,
                new Intent().putExtra("iso_country_code", "jp")).setup().get();
        Spinner spinner = a.findViewById(R.id.country_list);
        // The extra is lowercase "jp", but the selected item is "JP".
        assertEquals("JP", spinner.getSelectedItem());

        // The spinner position is taken as the index in getSortedCountryCodes, so this holds only
        // while the spinner lists codes in that same order.
        spinner.setSelection(Arrays.asList(CountrySetting.getSortedCountryCodes()).indexOf("FR"));
        a.findViewById(R.id.country_change_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("FR", shadowOf(a).getResultIntent().getStringExtra("iso_country_code"));
        // what the location tab's place list reads
        assertEquals("FR", BrowserSettings.getCountrySetting(a));
    }
}
