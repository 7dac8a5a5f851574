/*
 * Runs account jobs of JsbvClient and PhotoAlbumRepository against a ReplacementServer loaded from
 * stubs/server-data.json, with device ids supplied by ShadowDeviceIds. Each test starts from reset
 * per-process state, a newly started server whose base URL is published through
 * ServerUrl.PROPERTY, and the installed backup app. tearDown stops the server and clears the
 * property. Inside each test, calls write and then read back, so their order carries the checks.
 */
package jp.co.milarix.jsbv.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import com.priravel.browser.ShadowDeviceIds;

import jp.co.milarix.backup.provider.BackupAppInstaller;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumDto;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.photo.PhotoAlbumRepository;
import jp.co.milarix.server.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Jobs that read the account themselves. PackageVerifier refuses the companion stand-in, so these
 * begin behind the check: the account comes with the device id the companion holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceIds.class)
public class JsbvAccountJobsTest {

    private ReplacementServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Reset first so the helpers and cached account of the previous test's application are not
        // reused here.
        GeoTestDb.reset();
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        // Client calls read their server address from this property, so it must be set before any
        // JsbvClient call.
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        ctx = RuntimeEnvironment.getApplication();
        BackupAppInstaller.install(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
    }

    @Test
    public void recognitionOffIsSavedAndClearsLocalFaceGroups() throws Exception {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getWritableDatabase();
        // Seeds one face_group_js3 row from the server's face groups for 2001, so that the
        // clearing below can be seen.
        FaceGroupRepository.insertFace(db, 2, FaceGroupRepository.fetchFromServer(ctx, null, 2001L).get(0));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "face_group_js3"));

        // The call with false as its last argument turns recognition off. The refreshed account
        // shows the saved setting, and the emptied table shows the local clearing.
        assertTrue(JsbvClient.updateAccountSettings(ctx, true, false));
        assertFalse(JsbvClient.refreshAccount(ctx).recognitionEnabled);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "face_group_js3"));
    }

    @Test
    public void homesAndPreHomeFollowWhatIsSent() {
        PositioningInfo a = new PositioningInfo(), b = new PositioningInfo();
        a.positioningDate = b.positioningDate = "2026-12-01T08:00:00+09:00";
        a.lat = 35.0;
        b.lat = 36.0;
        a.lng = b.lng = 139.0;
        // Two fixes at the same time with latitudes 35.0 and 36.0 lead to a pre-home latitude of
        // 35.5, their midpoint, as asserted below. The 200 is the status the call returns.
        assertEquals(Integer.valueOf(200), JsbvClient.createPrePlaceHome(ctx, Arrays.asList(a, b)));
        PreHomeResult pre = JsbvClient.fetchPreHome(ctx).second;
        assertEquals(35.5, pre.lat, 1e-9);

        // Registering a home from the pre-home result consumes it, so the next fetchPreHome
        // reports false in its first field.
        assertTrue(JsbvClient.createUserHome(ctx, pre.lat, pre.lon, pre.id));
        assertFalse(JsbvClient.fetchPreHome(ctx).first);
        List<HomeLocation> homes = JsbvClient.fetchUserHomes(ctx);
        assertEquals(139.0, homes.get(0).getLongitude(), 1e-9);
        // Homes are deleted by their timestamp rather than an id. Afterwards the list comes back
        // empty, not null.
        assertTrue(JsbvClient.deleteUserHome(ctx, homes.get(0).getTimestamp()));
        assertTrue(JsbvClient.fetchUserHomes(ctx).isEmpty());
    }

    @Test
    public void linkedCalendarsAreListedUpdatedAndUnlinked() throws Exception {
        // The redirect is followed to its final URL, and the cookies set on the way come back in
        // the second field; the first of them is the session cookie.
        Pair<String, List<String>> r = JsbvClient.resolveRedirect(ctx,
                "https://www.calendar-auth.example/oauth/start?jsbvAccountId=1001");
        assertEquals("https://www.calendar-auth.example/oauth/done", r.first);
        assertTrue(r.second.get(0).startsWith("session="));

        List<CalendarInfo> calendars = JsbvClient.fetchGoogleCalendars(ctx);
        assertTrue(calendars.get(0).isActive());
        // A calendar is switched off by setting active to 0 on the fetched object and sending the
        // whole list back. The next fetch reflects the change.
        calendars.get(0).active = 0;
        assertTrue(JsbvClient.updateGoogleCalendars(ctx, calendars));
        assertFalse(JsbvClient.fetchGoogleCalendars(ctx).get(0).isActive());

        // Unlinking the account leaves an empty calendar list, not null.
        assertTrue(JsbvClient.deleteGcalAccount(ctx));
        assertTrue(JsbvClient.fetchGoogleCalendars(ctx).isEmpty());
    }

    @Test
    public void updateNoticeIsShownBelowTheNoticeVersion() {
        // True for a version below the server's notice version and false for one at or above it;
        // 12 and 30 lie on either side.
        assertTrue(JsbvClient.checkUpdateNotice(ctx, 12));
        assertFalse(JsbvClient.checkUpdateNotice(ctx, 30));
    }

    @Test
    public void photoAlbumRepositoryCreatesAndLoads() {
        PhotoAlbumRepository repository = new PhotoAlbumRepository(ctx);
        PhotoAlbumDto album = new PhotoAlbumDto();
        album.titleName = "Trip";
        // getAlbumIdRange is the call that creates the album here: the following load already
        // finds it. The returned pair is what addPhotoAlbum takes below.
        android.util.Pair<Long, Long> ids = repository.getAlbumIdRange(album);
        assertEquals("Trip", repository.loadPhotoAlbums().get(0).titleName);
        // the list version moved past the album, so the next load brings nothing new
        assertTrue(repository.loadPhotoAlbums().isEmpty());
        // Repeated adds with the ids from getAlbumIdRange give 0 in the first field and null in
        // the second.
        assertEquals(0, (int) repository.addPhotoAlbum(ids.first, album, ids.second).first);
        assertNull(repository.addPhotoAlbum(ids.first, album, ids.second).second);
    }
}
