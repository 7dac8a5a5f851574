/*
 * Follows the OAuth callback from the system into the calendar auth screen. The package manager
 * must resolve the redirect URI to the launcher activity, and the launcher must forward only the
 * oauth2redirect path to GoogleCalendarAuthActivity. The auth screen must then load the code into
 * its WebView when the forwarded intent arrives as a new intent. The replacement server runs only
 * for the auth part and is stopped in a finally block.
 */
package jp.co.milarix.jsbv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;

import com.priravel.browser.TestWait;

import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.server.ReplacementServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GoogleCalendarAuthActivityLauncherActivityTest {

    /**
     * Builds an ACTION_VIEW intent for the given URI, the form in which a redirect is delivered.
     */
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Before
    public void setUp() throws Exception {
        GeoTestDb.reset();
    }

    @Test
    public void callbackUriReachesTheAuthScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the system resolves the callback to the launcher through its VIEW filter
        Intent callback = view("com.priravel.browser:/oauth2redirect?code=abc");
        // Resolution goes through the declared intent filters, so this fails if the VIEW filter
        // stops matching the callback URI.
        assertEquals(GoogleCalendarAuthActivityLauncherActivity.class.getName(),
                app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);

        // Same scheme and code but the path "other", for which the launcher starts nothing.
        Robolectric.buildActivity(GoogleCalendarAuthActivityLauncherActivity.class, view("com.priravel.browser:/other?code=abc")).create();
        assertNull(shadowOf(app).getNextStartedActivity());
        Robolectric.buildActivity(GoogleCalendarAuthActivityLauncherActivity.class, callback).create();
        // For the real callback, the launcher forwards the intent to GoogleCalendarAuthActivity.
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertEquals(GoogleCalendarAuthActivity.class.getName(), forwarded.getComponent().getClassName());

        // the auth screen (singleTask), opened by the calendar login, gets it as a new intent
        ReplacementServer server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        try {
            // The auth screen starts from the login URL for account 1001, and only create runs
            // before the new intent.
            ActivityController<GoogleCalendarAuthActivity> auth = Robolectric.buildActivity(GoogleCalendarAuthActivity.class,
                    new Intent().putExtra("extra.auth.url", "https://www.calendar-auth.example/oauth/start?jsbvAccountId=1001"))
                    .create();
            // The forwarded intent arrives through onNewIntent, as it would for the singleTask
            // screen that is already open.
            auth.newIntent(forwarded);
            WebView web = auth.get().findViewById(R.id.webView);
            // The loaded URL is the login host with the callback's code=abc as its query.
            assertEquals("https://www.calendar-auth.example?code=abc", shadowOf(web).getLastLoadedUrl());
            // the login's own redirect (AuthTask) reaches the main thread before the server stops
            TestWait.until(() -> auth.get().isFinishing() || shadowOf(app).peekNextStartedActivity() != null);
            // The next started activity carries ACTION_VIEW.
            assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        } finally {
            // The server is stopped and the property cleared even when an assertion fails.
            server.stop();
            System.clearProperty(ServerUrl.PROPERTY);
        }
    }
}
