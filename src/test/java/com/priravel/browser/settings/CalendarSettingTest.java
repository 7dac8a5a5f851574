/*
 * Walks the calendar settings screen against a replacement server loaded from
 * stubs/server-data.json. One activity links the account through a redirect, and a second lists
 * the account's calendars as checkbox preferences. Toggling one of them and pressing back is then
 * checked through the client's own calendar fetch. The server URL reaches the code through the
 * ServerUrl.PROPERTY system property, which tearDown clears, along with any loading dialog still
 * showing.
 */
package com.priravel.browser.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;

import com.priravel.browser.ShadowDeviceIds;
import com.priravel.browser.ShadowPlaceGeocoder;
import com.priravel.browser.TestWait;
import com.priravel.browser.widget.LoadingDialog;

import java.io.File;

import jp.co.milarix.jsbv.client.JsbvClient;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceIds.class, ShadowPlaceGeocoder.class})
public class CalendarSettingTest {
    // Started inside the test rather than in setUp, yet tearDown always stops it, so each test
    // here has to assign it.
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        GeoTestDb.reset();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
        LoadingDialog.dismiss();
    }

    @Test
    public void calendarsAreListedAndTheChoiceIsSaved() throws Exception {
        // The property is set only after start, because baseUrl is read from the running server.
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        // This first activity serves only as the Context for the client calls, including the final
        // check of the saved choice.
        final CalendarSetting a = Robolectric.buildActivity(CalendarSetting.class).setup().get();
        // the account is linked to Google Calendar first
        JsbvClient.resolveRedirect(a, "https://www.calendar-auth.example/oauth/start?jsbvAccountId=1001");

        // A fresh screen is built after the link, so its calendar list is loaded for the linked
        // account.
        final CalendarSetting screen = Robolectric.buildActivity(CalendarSetting.class).setup().get();
        // The entries arrive later than setup. Waiting for the work entry before reading both
        // avoids a null lookup.
        TestWait.until(() -> screen.findPreference("work@calendar") != null);
        CheckBoxPreference family = (CheckBoxPreference) screen.findPreference("family@calendar");
        CheckBoxPreference work = (CheckBoxPreference) screen.findPreference("work@calendar");
        assertEquals("Family", family.getTitle());
        // Family starts checked and work unchecked, as the server data returns them.
        assertTrue(family.isChecked());
        assertFalse(work.isChecked());

        // The click flips work to checked. The back press follows, and the wait below polls the
        // server until its second listed calendar reports active.
        work.performClick(screen.getPreferenceScreen());
        screen.onBackPressed();
        TestWait.until(() -> JsbvClient.fetchGoogleCalendars(a).get(1).isActive());
        assertTrue(JsbvClient.fetchGoogleCalendars(a).get(1).isActive());
        // The back press also finishes the screen.
        assertTrue(screen.isFinishing());
    }
}
