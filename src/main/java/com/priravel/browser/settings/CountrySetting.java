/*
 * Lets the user pick a country from a spinner and returns its ISO code. getSortedCountryCodes
 * keeps only the codes that some available Locale carries. It sorts them by country name, shown in
 * the default display locale when LocaleUtils.defaultLocale() is Japanese and in US English
 * otherwise, and the adapter shows the same names. The caller's iso_country_code extra preselects
 * an entry. Pressing the button saves the choice through BrowserSettings.setCountrySetting and
 * returns it as RESULT_OK in that same extra; Up returns RESULT_CANCELED.
 */
package com.priravel.browser.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.priravel.browser.BaseActivity;
import com.priravel.browser.R;
import com.priravel.browser.util.CountryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jp.co.milarix.util.LocaleUtils;

public class CountrySetting extends BaseActivity implements View.OnClickListener {

    /**
     * Filled on the first lookup and reused for every lookup after that.
     */
    private static Locale[] availableLocales = null;

    private static final CountryNameComparator countryComparator = new CountryNameComparator();
    private ActionBar actionBar;

    /**
     * Linear scan that returns the first available locale whose country matches, ignoring case.
     * For a country with several languages, the result depends on the order of the locale array.
     * Returns null when nothing matches.
     */
    public static Locale getLocaleForCountry(String countryCode) {
        if (availableLocales == null) {
            availableLocales = Locale.getAvailableLocales();
        }
        for (int i = 0; i < availableLocales.length; i++) {
            if (availableLocales[i].getCountry().equalsIgnoreCase(countryCode)) {
                return availableLocales[i];
            }
        }
        return null;
    }

    public static String[] getSortedCountryCodes() {
        List<String> result = new ArrayList<>();
        String[] codeList = Locale.getISOCountries();

        ArrayList<CountryItem> countries = new ArrayList<CountryItem>();
        for (int i = 0; i < codeList.length; i++) {
            Locale l = getLocaleForCountry(codeList[i]);
            // Codes with no locale are dropped here, so the adapter's lookups for listed codes
            // never get null.
            if (l == null) {
                continue;
            }
            CountryItem item = new CountryItem();
            if (LocaleUtils.defaultLocale().getLanguage().equals("ja")) {
                item .displayName = l.getDisplayCountry();
            } else {
                item.displayName = l.getDisplayCountry(Locale.US);
            }
            item.isoCode = codeList[i];
            countries.add(item);
        }
        // String.compareTo compares UTF-16 code units rather than collating by language, so a name
        // starting with Å sorts after one starting with Z.
        Collections.sort(countries, countryComparator);
        for (int i = 0; i < countries.size(); ++i) {
            result.add(countries.get(i).isoCode);
        }
        return result.toArray(new String[result.size()]);
    }

    private String[] isoCountryCodes;
    /**
     * 国
     */
    private Spinner countrySpinner;
    /**
     * Items are the ISO code strings and item ids are their positions. getCount reads
     * isoCountryCodes, so that array must be set before the adapter is attached.
     */
    private BaseAdapter countryAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return isoCountryCodes.length;
        }

        @Override
        public Object getItem(int i) {
            return isoCountryCodes[i];
        }

        @Override
        public long getItemId(int i) {
            return (long) i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Reuses the recycled row when one is passed in. The root of the inflated layout is
            // cast straight to a TextView.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                view = inflater.inflate(R.layout.country_list_itemview, parent, false);
            } else {
                view = convertView;
            }
            Locale locale = getLocaleForCountry(isoCountryCodes[position]);
            TextView tv = (TextView)view;
            if (LocaleUtils.defaultLocale().getLanguage().equals("ja")) {
                tv.setText(locale.getDisplayCountry());
            } else {
                tv.setText(locale.getDisplayCountry(Locale.US));
            }
            return view;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.slide_show_bar_bg));
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setHomeAsUpIndicator(R.drawable.back_gray);
            actionBar.setTitle(R.string.country_setting);
        }

        isoCountryCodes = getSortedCountryCodes();
        countrySpinner = (Spinner)findViewById(R.id.country_list);
        countrySpinner.setBackgroundResource(R.drawable.select_menu_bg);
        countrySpinner.setAdapter(countryAdapter);
        String country = getIntent().getStringExtra("iso_country_code");
        // The match ignores case. With no extra, or no match, the spinner keeps its first entry.
        for (int i=0; i<isoCountryCodes.length; ++i) {
            if (country != null && country.equalsIgnoreCase(isoCountryCodes[i])) {
                countrySpinner.setSelection(i, true);
                break;
            }
        }

        // Despite the variable name, this button confirms the selection through onClick.
        View cancelButton = findViewById(R.id.country_change_btn);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        final int selectedPosition = countrySpinner.getSelectedItemPosition();
        // Skips the result when nothing is selected (position -1). In that case finish leaves the
        // activity's default result, RESULT_CANCELED, with no data.
        if (selectedPosition >= 0 && selectedPosition < isoCountryCodes.length) {
            Intent data = new Intent();
            data.putExtra("iso_country_code", isoCountryCodes[selectedPosition]);
            BrowserSettings.setCountrySetting(this, isoCountryCodes[selectedPosition]);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Raw Comparator: every element it compares must be a CountryItem, or the cast throws.
     */
    static class CountryNameComparator implements Comparator{
        @Override
        public int compare(Object ca, Object cb) {
            return compareNames((CountryItem) ca, (CountryItem) cb);
        }

        public int compareNames(CountryItem a, CountryItem b) {
            return a.displayName.compareTo(b.displayName);
        }
    }
}
