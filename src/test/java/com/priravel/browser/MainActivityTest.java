/*
 * Drives MainActivity through Robolectric from the launcher intent: the first-launch agreements,
 * the album, location, pickup and people tabs, and the withdrawn state. Each test seeds what it
 * needs through BrowserSettings, preferences or JsbvTestData, starts the activity with start(),
 * then switches tabs with page(), which idles the main looper so loads finish. Some tests start a
 * ReplacementServer and point ServerUrl at it through a system property, clearing it afterwards.
 * setUp and tearDown reset the process-wide state that would otherwise carry from one test to the
 * next: the database, the album paths' bound sets, the sync refresher and the availability state.
 */
package com.priravel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.github.florent37.materialviewpager.MaterialViewPager;
import com.priravel.browser.app.CableBayAppImpl;
import com.priravel.browser.data.ClusterAlbumSet;
import com.priravel.browser.data.Path;
import com.priravel.browser.fragment.AlbumFragment;
import com.priravel.browser.playback.SlideShowActivity;
import com.priravel.browser.service.CheckApplicationAvailabilityService;
import com.priravel.browser.settings.BrowserSettings;
import com.priravel.browser.settings.CountrySetting;
import com.priravel.browser.widget.MediaListAdapter;
import com.priravel.browser.widget.MediaViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.service.JSBVSynchronizeService;
import jp.co.milarix.server.ReplacementServer;

/**
 * No application override here, so the app's own application class runs, as the first test checks.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application, fetched anew in setUp for every test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // AsyncTasks run inside execute(); their results arrive when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every test begins with empty local tables; threePhotos fills them where a test needs
        // photos.
        JsbvTestData.resetDatabase();
        // Paths are interned for the process: drop the sets an earlier test's app bound to them.
        for (Path p : new Path[] {ClusterAlbumSet.timeAlbumPath, ClusterAlbumSet.locationAlbumPath,
                ClusterAlbumSet.pickupAlbumPath, ClusterAlbumSet.peopleAlbumPath}) {
            p.setObject(null);
        }
        app = RuntimeEnvironment.getApplication();
        // Later tests start past the first launch; the first test turns it back on to walk through
        // the agreement dialogs.
        BrowserSettings.setFirstTimeLaunch(app, false);
    }

    @After
    public void tearDown() {
        // The refresher's static state is released so the next test does not inherit it.
        SyncRefresher.release();
        // The withdrawn test leaves this static field at state 2; setting it back to 0 stops later
        // activities from starting in that state.
        ReflectionHelpers.setStaticField(CheckApplicationAvailabilityService.class, "availabilityState", 0);
    }

    private MainActivity start() {
        // The launcher intent, so the activity is reached the same way a user starts the app.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Idling delivers the AsyncTask results posted during setup, so lists are loaded before a
        // test looks at them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View page(MainActivity activity, int page) {
        ((MaterialViewPager) activity.findViewById(R.id.materialViewPager)).getViewPager().setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getPage(page).getView();
    }

    /** The album's first photo cell. */
    private MediaViewHolder firstPhoto(MainActivity activity) {
        RecyclerView list = page(activity, 0).findViewById(R.id.recyclerView);
        // Robolectric lays nothing out by itself: without a measure and a 480 by 1600 layout the
        // list binds no cells and the lookup below returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        // Position 2 is the first photo: 0 is the placeholder and 1 the May header.
        return (MediaViewHolder) list.findViewHolderForAdapterPosition(2);
    }

    /** Two photos of May and one of March 2024 in the local tables. */
    private void threePhotos() {
        // GregorianCalendar months count from 0, so 4 is May and 2 is March.
        JsbvTestData.media(app.getContentResolver(), true, 1, new GregorianCalendar(2024, 4, 3).getTimeInMillis());
        JsbvTestData.media(app.getContentResolver(), true, 2, new GregorianCalendar(2024, 4, 10).getTimeInMillis());
        JsbvTestData.media(app.getContentResolver(), true, 3, new GregorianCalendar(2024, 2, 1).getTimeInMillis());
    }

    @Test
    public void startsOnMainActivityThroughTheApplicationAndTheAgreementsStartTheFirstSync() {
        // Overrides setUp's value for this test only, so the agreement dialogs appear.
        BrowserSettings.setFirstTimeLaunch(app, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The package manager resolves the launcher entry straight to MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(app instanceof CableBayAppImpl);

        MainActivity activity = start();
        assertEquals("People", ((MaterialViewPager) activity.findViewById(R.id.materialViewPager))
                .getViewPager().getAdapter().getPageTitle(3));
        // The People page is already added to the pager at start, before it is ever shown.
        assertTrue(activity.getPage(3).isAdded());
        while (shadowOf(app).getNextStartedService() != null) ;

        // Services started during launch were drained just above, so the next one read later is
        // the sync the agreements start.
        Window agreement = ShadowDialog.getLatestDialog().getWindow();
        // Ticking the first checkbox and pressing agree closes the terms; the next dialog then
        // becomes the latest one.
        agreement.findViewById(R.id.tutorial_checkbox1).performClick();
        agreement.findViewById(R.id.agree).performClick();
        // then location and recognition: location only
        Window geoImage = ShadowDialog.getLatestDialog().getWindow();
        geoImage.findViewById(R.id.tutorial_checkbox2).performClick();
        geoImage.findViewById(R.id.agree).performClick();
        assertTrue(BrowserSettings.isEnableLocation(app));
        assertFalse(BrowserSettings.isEnablePickup(app));
        Intent sync = shadowOf(app).getNextStartedService();
        // Type 0 is the sync of every type, the same type the first album load starts in the
        // pull-to-refresh test.
        assertEquals(0, sync.getIntExtra("extra_sync_type", -1));
        assertTrue(sync.getBooleanExtra("extra_showing_preparing_for_initial_startup", false));
        // The flag is cleared once both agreements are through.
        assertFalse(BrowserSettings.isFirstTimeLaunch(app));
    }

    @Test
    public void albumTabListsMonthsAndPhotosFromTheLocalTables() {
        threePhotos();
        MainActivity activity = start();
        MediaListAdapter adapter = (MediaListAdapter) ((RecyclerView) page(activity, 0)
                .findViewById(R.id.recyclerView)).getAdapter();
        // placeholder, May with two photos, March with one
        assertEquals(6, adapter.getItemCount());
        // 1 + 1 + 2 + 1 + 1 = 6 rows; headers sit at 1 and 4, and each header's source counts its
        // month's photos.
        assertTrue(adapter.getItem(1).isHeader());
        assertEquals(2, adapter.getItem(1).source.getCount());
        assertTrue(adapter.getItem(4).isHeader());
        assertEquals(1, adapter.getItem(4).source.getCount());
    }

    @Test
    public void tappingAPhotoOpensTheSlideShowWithItsPaths() {
        threePhotos();
        MainActivity activity = start();
        MediaViewHolder holder = firstPhoto(activity);
        holder.thumbView.performClick();

        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SlideShowActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals(101, opened.requestCode);
        // The tapped cell holds the first photo, so the hint is 0.
        assertEquals(0, opened.intent.getIntExtra("index-hint", -1));
        // assertSame checks identity: the slide show receives the very Path object of the tapped
        // item, not an equal copy.
        assertSame(holder.mediaItem.getPath(), opened.intent.getParcelableExtra("media-item-path"));
    }

    @Test
    public void aLongPressEntersSelectionMode() {
        threePhotos();
        MainActivity activity = start();
        MediaViewHolder holder = firstPhoto(activity);
        // performLongClick returns true only when a listener consumed the press.
        assertTrue(holder.thumbView.performLongClick());

        AlbumFragment album = (AlbumFragment) activity.getPage(0);
        assertTrue(album.isRefreshing());
        assertEquals(1, album.getSelectedItems().size());
        // In selection mode a tap selects instead of opening the slide show.
        ((MediaViewHolder) ((RecyclerView) album.getView().findViewById(R.id.recyclerView))
                .findViewHolderForAdapterPosition(3)).thumbView.performClick();
        // Position 3 is the second May photo, so two items are now selected.
        assertEquals(2, album.getSelectedItems().size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pullToRefreshStartsASyncOfTheTabsType() {
        // Location on and the country already checked, so the location tab raises no country
        // confirmation here.
        BrowserSettings.setEnableLocation(app, true);
        BrowserSettings.setFirstCheckCountry(app, false);
        MainActivity activity = start();
        // The first album load started a sync of every type; it finishes here.
        app.sendBroadcast(new Intent("broadcast_action_sync_done").putExtra("extra_sync_type", 0));
        // Idling delivers the broadcast to the activity's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedService() != null) ;

        // Page 1 is the location tab. Its refresh listener is private and only a real pull gesture
        // calls it, so the test reads it by reflection and calls onRefresh directly.
        SwipeRefreshLayout swipe = page(activity, 1).findViewById(R.id.swipeRefreshLayout_location);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();

        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(JSBVSynchronizeService.class.getName(), sync.getComponent().getClassName());
        // Type 2 for the location tab, where the first load used 0.
        assertEquals(2, sync.getIntExtra("extra_sync_type", -1));
    }

    @Test
    public void theLocationTabsCountryConfirmationLeadsToCountrySettingAndBack() {
        BrowserSettings.setEnableLocation(app, true);
        // Country not yet confirmed, so opening the location tab asks about it.
        BrowserSettings.setFirstCheckCountry(app, true);
        // A stored country: the live one comes from the app's own provider, which only answers a
        // signature-verified caller.
        BrowserSettings.setCountrySetting(app, "JP");
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity activity = start();
        View location = page(activity, 1);

        // Answering yes to the country question starts the country picker for result.
        ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.dialog_yes).performClick();
        // The number of dialogs shown so far, compared at the end to show that none was added
        // after the picker returned.
        int dialogs = ShadowAlertDialog.getShownDialogs().size();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CountrySetting.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(104, request.requestCode);

        // The picker answers FR, a different country from the stored JP.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("iso_country_code", "FR"));
        // Idling lets the places load started by the result finish.
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the tab the places load: none yet, so the first-time loading page shows, with no
        // second confirmation.
        View loading = location.findViewById(R.id.locationTutorial);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(app.getString(R.string.tutorial_location_loading),
                ((TextView) loading.findViewById(R.id.message)).getText().toString());
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
    }

    @Test
    public void thePickupTabsCalendarLoginStopsAtTheLicenceCheck() {
        // The calendar link needs the account, which only a verified companion app yields: without
        // it the login chain (calendars, then authorization) ends in the failure dialog instead of
        // GoogleCalendarAuthActivity.
        BrowserSettings.setJsbvAccount(app, true);
        BrowserSettings.setEnablePickup(app, true);
        MainActivity activity = start();
        // Page 2 is the pickup tab; showing it raises the calendar link question answered next.
        page(activity, 2);
        ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.dialog_yes).performClick();
        // Idling runs the login chain's posted results through to the failure dialog.
        shadowOf(Looper.getMainLooper()).idle();

        // Answering the question clears the first-check flag even though the login fails.
        assertFalse(BrowserSettings.isFirstCheckPickup(app));
        TextView message = ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.sub_title);
        assertEquals(app.getString(R.string.google_account_connect_fail), message.getText().toString());
        // No authorization screen was opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Unlike the test above, this one runs with ShadowDeviceIds and a stub server, which together
     * let the chain reach the authorization page.
     */
    @Test
    @Config(shadows = ShadowDeviceIds.class)
    public void thePickupTabsCalendarLinkStartsTheAuthScreenBehindTheCheck() throws Exception {
        // Begins behind PackageVerifier with the ids it would yield; no calendar is linked yet, so
        // the chain goes on to the authorization page.
        ReplacementServer server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        // Every client request in this test goes to the stub server's base URL.
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        try {
            BrowserSettings.setJsbvAccount(app, true);
            BrowserSettings.setEnablePickup(app, true);
            MainActivity activity = start();
            page(activity, 2);
            ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.dialog_yes).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            Intent auth = shadowOf(activity).getNextStartedActivity();
            assertEquals(jp.co.milarix.jsbv.GoogleCalendarAuthActivity.class.getName(), auth.getComponent().getClassName());
            assertTrue(auth.getStringExtra("extra.auth.url").endsWith("?jsbvAccountId=1001"));
        } finally {
            // Stopped and cleared in finally so later tests never reach this server, even after a
            // failed assertion.
            server.stop();
            System.clearProperty(ServerUrl.PROPERTY);
        }
    }

    @Test
    public void thePeopleTabLoadsThePeopleAlbum() {
        BrowserSettings.setJsbvAccount(app, true);
        BrowserSettings.setEnableLocation(app, true);
        BrowserSettings.setEnablePickup(app, true);
        AppUtils.getDefaultPrefs(app).edit().putString("key.stored.addresses", "home").apply();
        MainActivity activity = start();
        // Page 3 is the people tab, titled People as the first test checks.
        View people = page(activity, 3);
        // No people yet and never synced: the first-time loading page.
        View loading = people.findViewById(R.id.locationTutorial);
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(app.getString(R.string.tutorial_people_loading),
                ((TextView) loading.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void theWithdrawnStateShowsOnTheMainScreen() throws Exception {
        // The licence server answers that the app is withdrawn (state 2 of the availability check).
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                new File("stubs/server-data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        // The same stub data with one more field, licenseWithdrawn set to true.
        data.addProperty("licenseWithdrawn", true);
        // Written to a temporary file because ReplacementServer starts from a file.
        File file = File.createTempFile("withdrawn", ".json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        ReplacementServer server = ReplacementServer.start(file, 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        Intent opened = null;
        try {
            // The service checks on its own thread, then opens the main screen.
            Robolectric.buildService(CheckApplicationAvailabilityService.class).create().startCommand(0, 1);
            // Polls every 20 ms, at most 500 times, so up to about 10 seconds; if nothing opens,
            // opened stays null and the assertion below fails.
            for (int i = 0; i < 500 && opened == null; i++) {
                Thread.sleep(20);
                opened = shadowOf(app).getNextStartedActivity();
            }
        } finally {
            // Cleared and stopped even if the wait is interrupted.
            System.clearProperty(ServerUrl.PROPERTY);
            server.stop();
        }
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // The main screen is built from the very intent the service started, so whatever that
        // intent carries reaches MainActivity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        TextView message = activity.findViewById(R.id.main_state_message);
        // The state message takes the place of the tabs, whose pager is hidden.
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(app.getString(R.string.app_withdrawn), message.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.materialViewPager).getVisibility());
    }
}
