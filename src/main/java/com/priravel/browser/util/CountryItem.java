package com.priravel.browser.util;

/**
 * A country shown in the country setting: its name for display and its ISO 3166 code.
 */
public class CountryItem {
    public String displayName;
    public String isoCode;
}
