/*
 * End-to-end tests of the photo-book screens against a ReplacementServer, with a freshly reset
 * local database. setUp makes AsyncTask work run inline, so idling the paused main looper is
 * enough to finish loads and fragment changes before each assertion. The helpers click, confirm
 * dialogs and lay out lists, then idle, and top reads whichever fragment now fills R.id.content.
 * JsbvTestData inserts photos and tags through the content resolver, while PhotoAlbumApi and
 * PhotoAlbumWriter create albums on the server and locally. PostRecordingWebView keeps the URL and
 * body of the order page's POST for inspection.
 */
package com.priravel.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.priravel.browser.fragment.PhotoBookDetailFragment;
import com.priravel.browser.fragment.PhotoBookListFragment;
import com.priravel.browser.fragment.PhotoBookPhotoSelectionFragment;
import com.priravel.browser.fragment.PhotoBookTutorialFragment;
import com.priravel.browser.fragment.PhotoBookOrderFragment;
import com.priravel.browser.service.PhotoBookNotificationService;
import com.priravel.browser.widget.PhotoSelectionViewHolders;
import com.priravel.browser.widget.PhotoViewHolders;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import jp.co.milarix.backup.provider.BackupAppInstaller;
import jp.co.milarix.jsbv.JsbvTestData;
import jp.co.milarix.jsbv.client.PhotoAlbumApi;
import jp.co.milarix.jsbv.client.ServerUrl;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumDto;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumFileDto;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumTagDto;
import jp.co.milarix.jsbv.client.response.IdPair;
import jp.co.milarix.jsbv.dao.PhotoAlbumDao;
import jp.co.milarix.jsbv.dao.PhotoAlbumFileDao;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.helper.PhotoAlbumWriter;
import jp.co.milarix.server.ReplacementServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The photo-book flow against the replacement server. The account jobs begin behind
 * PackageVerifier with the companion's device ids (ShadowDeviceIds).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDeviceIds.class, PhotoBookMainActivityTest.PostRecordingWebView.class})
public class PhotoBookMainActivityTest {

    /** Robolectric's WebView loads nothing: keep what the order page is sent. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Static, so the values outlive the WebView and hold whatever the most recent postUrl call
         * in this JVM sent.
         */
        static String url;
        static byte[] body;

        /**
         * Replaces the WebView's postUrl so the call only records its arguments.
         */
        @Implementation
        protected void postUrl(String postUrl, byte[] postData) {
            url = postUrl;
            body = postData;
        }
    }

    private ReplacementServer server;
    private Application app;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        // With the executor set to Runnable::run, every AsyncTask runs its background work on the
        // thread that executes it, with no worker thread to wait for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        JsbvTestData.resetDatabase();
        server = ReplacementServer.start(new File("stubs/server-data.json"), 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        BackupAppInstaller.install(app);
        // The same writable handle is used by the helpers and assertions to insert rows and read
        // back what the screens saved.
        db = JsbvSchemaHelper.getInstance(app).getWritableDatabase();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
    }

    private PhotoBookMainActivity start(Intent intent) {
        PhotoBookMainActivity activity = Robolectric.buildActivity(PhotoBookMainActivity.class, intent).setup().get();
        // Idling right after setup lets the fragment transactions and loads posted during creation
        // finish before the test looks at top.
        idle();
        return activity;
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including work posted by the tasks it
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment top(PhotoBookMainActivity activity) {
        // The visible screen is whichever fragment currently fills R.id.content, so this changes
        // after each navigation step.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static void click(PhotoBookMainActivity activity, int id) {
        top(activity).getView().findViewById(id).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void positive() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static RecyclerView.ViewHolder holder(PhotoBookMainActivity activity, int position) {
        RecyclerView list = top(activity).getView().findViewById(R.id.recyclerView);
        // Robolectric performs no layout by itself; without measuring and laying out to 480x1600,
        // findViewHolderForAdapterPosition would find no holder to return.
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** js3 photos tagged "Dog" (cluster 50), on files of their own. */
    private void dogPhotos(int... days) {
        JsbvTestData.cluster(app.getContentResolver(), true, 50, 2, "Dog", 0);
        for (int day : days) {
            // Each day is both the media id and the day of month; GregorianCalendar counts months
            // from 0, so month 10 is November.
            JsbvTestData.media(app.getContentResolver(), true, day, new GregorianCalendar(2026, 10, day).getTimeInMillis());
            JsbvTestData.tag(app.getContentResolver(), true, 50, day);
        }
        // Copies file_name into local_path for every medias_js3 row, including rows inserted by
        // earlier calls.
        db.execSQL("update medias_js3 set local_path=file_name");
    }

    /** Ticks (or unticks) the photos at these adapter positions of the selection screen. */
    private void check(PhotoBookMainActivity activity, int... positions) {
        // Each click toggles a tick, so naming a position twice leaves it unticked; position 0 is
        // the month header, so photos start at 1.
        for (int position : positions) {
            ((PhotoSelectionViewHolders.PhotoViewHolder) holder(activity, position)).checkView.performClick();
        }
        idle();
    }

    /** A custom album of photos 3 and 10 with the tag Dog, saved on the server and locally; its id. */
    private long savedAlbum() throws Exception {
        // Photo 20 is also tagged Dog but is left out of the album, which therefore holds only
        // photos 3 and 10.
        dogPhotos(3, 10, 20);
        PhotoAlbumDto album = new PhotoAlbumDto();
        album.dataType = 2;
        // albumType 4 is the value the custom-album flow saves, as
        // aCustomAlbumIsMadeSavedToTheServerAndListed asserts.
        album.albumType = 4;
        album.titleName = "Dogs";
        album.frontFileId = 10;
        album.startDatetime = new GregorianCalendar(2026, 10, 1).getTimeInMillis();
        album.endDatetime = new GregorianCalendar(2026, 10, 30).getTimeInMillis();
        PhotoAlbumFileDto three = new PhotoAlbumFileDto(), ten = new PhotoAlbumFileDto();
        three.fileJs3Id = 3L;
        ten.fileJs3Id = 10L;
        album.fileIdList = Arrays.asList(three, ten);
        PhotoAlbumTagDto dog = new PhotoAlbumTagDto();
        dog.tagName = "Dog";
        album.tagList = Arrays.asList(dog);
        // The first id of the pair is the album id, used both locally and for the server lookups
        // in serverAlbum; the second id is handed to saveAlbum with it.
        IdPair ids = PhotoAlbumApi.createPhotoAlbum(app, 1001, album);
        PhotoAlbumWriter.saveAlbum(db, ids.getFirstId(), album, ids.getSecondId());
        return ids.getFirstId();
    }

    private static PhotoAlbumDto serverAlbum(Application app, long id) throws Exception {
        for (PhotoAlbumDto album : serverAlbums(app)) {
            // A linear scan of the server's list; an id that isn't listed gives null.
            if (album.id == id) {
                return album;
            }
        }
        return null;
    }

    private static List<PhotoAlbumDto> serverAlbums(Application app) throws Exception {
        return PhotoAlbumApi.fetchPhotoAlbumList(app, 1001, 0).getAlbums();
    }

    @Test
    public void firstLaunchShowsTheTutorialAndALaunchWithAlbumsTheList() {
        // With the reset database holding no albums, the first launch opens the tutorial.
        assertTrue(top(start(new Intent(app, PhotoBookMainActivity.class))) instanceof PhotoBookTutorialFragment);

        PhotoAlbumDto album = new PhotoAlbumDto();
        album.albumType = 2;
        album.titleName = "Kyoto";
        album.startDatetime = 1000;
        album.endDatetime = 2000;
        album.fileIdList = new ArrayList<>();
        // Saving one album locally is enough for the next launch to open the list, with that album
        // as its first item.
        PhotoAlbumWriter.saveAlbum(db, 5, album, 1);
        Fragment list = top(start(new Intent(app, PhotoBookMainActivity.class)));
        assertTrue(list instanceof PhotoBookListFragment);
        assertEquals("Kyoto", ((PhotoAlbumDto) ((ListView) list.getView().findViewById(R.id.list_photo_book))
                .getAdapter().getItem(0)).titleName);
    }

    @Test
    public void aChildAlbumNeedsAHomeAndThePromptOpensMyHome() {
        PhotoBookMainActivity activity = start(new Intent(app, PhotoBookMainActivity.class));
        click(activity, R.id.btn_create);
        click(activity, R.id.btn_child);

        // No home has been set after the reset, so the child album asks for one; confirming
        // finishes this activity and starts MyHomeActivity.
        positive();
        assertTrue(activity.isFinishing());
        assertEquals(MyHomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPetAlbumWithoutAHomeShowsThePetPhotos() {
        // Photo 20 carries only the Dog tag, and photos 3 and 10 carry Pet (cluster 51), so the
        // pet selection must leave photo 20 out.
        dogPhotos(20);
        JsbvTestData.cluster(app.getContentResolver(), true, 51, 2, "Pet", 0);
        for (int day : new int[] {3, 10}) {
            JsbvTestData.media(app.getContentResolver(), true, day, new GregorianCalendar(2026, 10, day).getTimeInMillis());
            JsbvTestData.tag(app.getContentResolver(), true, 51, day);
        }
        db.execSQL("update medias_js3 set local_path=file_name");
        PhotoBookMainActivity activity = start(new Intent(app, PhotoBookMainActivity.class));
        click(activity, R.id.btn_create);
        click(activity, R.id.btn_pet);
        // go on without a home
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        // month header, then the two pet photos
        assertTrue(top(activity) instanceof PhotoBookPhotoSelectionFragment);
        // The count is 3: one month header and the two pet photos.
        assertEquals(3, ((RecyclerView) top(activity).getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aCustomAlbumIsMadeSavedToTheServerAndListed() throws Exception {
        dogPhotos(3, 10);
        PhotoBookMainActivity activity = start(new Intent(app, PhotoBookMainActivity.class));
        click(activity, R.id.btn_create);
        click(activity, R.id.btn_custom);
        // tags: the only one, Dog
        click(activity, R.id.row_tag);
        GridView tags = top(activity).getView().findViewById(R.id.grid_tag);
        // Item 0 of the tag grid is Dog, the only tag present.
        tags.performItemClick(null, 0, 0);
        click(activity, R.id.btn_setting);
        // period: start and end kept
        click(activity, R.id.row_period);
        click(activity, R.id.btn);
        click(activity, R.id.btn);
        click(activity, R.id.btn_decision);

        // month header, then the two photos
        check(activity, 1, 2);
        click(activity, R.id.btn_decision);
        positive(); // fewer than 30
        positive(); // small photos
        assertTrue(top(activity) instanceof PhotoBookDetailFragment);

        ((PhotoViewHolders.AlbumViewHolder) holder(activity, 0)).editFrontText.performClick();
        idle();
        ((GridView) top(activity).getView().findViewById(R.id.grid_photo)).performItemClick(null, 1, 1);
        click(activity, R.id.btn_setting);
        ((PhotoViewHolders.AlbumViewHolder) holder(activity, 0)).editTitleImage.performClick();
        idle();
        ((EditText) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0)).setText("Pochi");
        positive();
        // Saving creates the album on the server and returns to the list, where it is the first
        // item.
        click(activity, R.id.btn_save);

        PhotoAlbumDto listed = (PhotoAlbumDto) ((ListView) top(activity).getView().findViewById(R.id.list_photo_book))
                .getAdapter().getItem(0);
        assertEquals("Pochi", listed.titleName);
        assertEquals(3, listed.frontFileId);
        // The newly created album is the last one the server lists; serverAlbums is fetched twice
        // here, once for the list and once for its size.
        PhotoAlbumDto saved = serverAlbums(app).get(serverAlbums(app).size() - 1);
        assertEquals("Pochi", saved.titleName);
        assertEquals(4, saved.albumType);
        assertEquals(2, saved.fileIdList.size());
    }

    @Test
    public void anAlbumIsOpenedEditedAndDeleted() throws Exception {
        long id = savedAlbum();
        PhotoBookMainActivity activity = start(new Intent(app, PhotoBookMainActivity.class));
        ListView albums = top(activity).getView().findViewById(R.id.list_photo_book);
        // Item 0 is the album savedAlbum just wrote, with photos 3 and 10 ticked.
        albums.performItemClick(null, 0, 0);
        idle();
        assertEquals(2, ((PhotoBookDetailFragment) top(activity)).getSelectedPhotos().size());

        // untick photo 10 (header, then the album's order: 3, 10)
        click(activity, R.id.btn_edit);
        check(activity, 2);
        click(activity, R.id.btn_decision);
        // The same two confirmations as when an album is first made: fewer than 30 photos, and
        // small photos.
        positive();
        positive();
        click(activity, R.id.btn_save);
        // After saving, both the server and the local file table hold only photo 3.
        assertEquals(1, serverAlbum(app, id).fileIdList.size());
        assertEquals(Long.valueOf(3), PhotoAlbumFileDao.findByAlbumId(db, id).get(0).fileJs3Id);

        albums = top(activity).getView().findViewById(R.id.list_photo_book);
        // getView builds a fresh row, so its delete button can be clicked without laying out the
        // list.
        albums.getAdapter().getView(0, null, albums).findViewById(R.id.btn_delete).performClick();
        idle();
        positive();
        // With its only album gone the screen falls back to the tutorial; the server keeps the
        // album with deleteFlag 1, and nothing is left active locally.
        assertTrue(top(activity) instanceof PhotoBookTutorialFragment);
        assertEquals(1, serverAlbum(app, id).deleteFlag);
        assertEquals(0, PhotoAlbumDao.countActive(db, 0));
    }

    @Test
    public void theNotificationOpensTheTripsPhotosUnderItsTitle() {
        dogPhotos(3, 10, 20);
        ContentValues row = new ContentValues();
        row.put("photo_book_type", 2);
        row.put("event_title", "Izu");
        // start_date and end_date are yyyyMMdd numbers; with months counted from 0 in
        // GregorianCalendar, photos on days 3 and 10 fall inside the row's range of days 2 to 12,
        // and day 20 lies outside.
        row.put("start_date", 20261102);
        row.put("end_date", 20261112);
        row.put("priority", 1);
        row.put("app_version_code", 1);
        row.put("delete_flag", 0);
        row.put("create_date", 20261113);
        db.insert("photo_book_notification", null, row);
        // Running the service once turns the row into notification id 1, whose content intent
        // opens the activity.
        Robolectric.buildIntentService(PhotoBookNotificationService.class,
                new Intent(app, PhotoBookNotificationService.class)).create().handleIntent();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);

        PhotoBookMainActivity activity = start(shadowOf(n.contentIntent).getSavedIntent());
        PhotoBookPhotoSelectionFragment selection = (PhotoBookPhotoSelectionFragment) top(activity);
        // Only the two photos inside the row's range are offered: 3 and 10.
        assertEquals(2, selection.getPhotos().size());
        check(activity, 1, 2);
        click(activity, R.id.btn_decision);
        positive();
        positive();
        // The album made from the notification takes the row's event_title as its title.
        assertEquals("Izu", ((PhotoBookDetailFragment) top(activity)).getTitle());
    }

    @Test
    public void theOrderPostsTheAlbumAndFollowsThePageAnswers() throws Exception {
        long id = savedAlbum();
        PhotoBookMainActivity activity = start(new Intent(app, PhotoBookMainActivity.class));
        ((ListView) top(activity).getView().findViewById(R.id.list_photo_book)).performItemClick(null, 0, 0);
        idle();
        click(activity, R.id.btn_order);
        positive();

        assertTrue(top(activity) instanceof PhotoBookOrderFragment);
        assertEquals(app.getString(R.string.kitamura_url), PostRecordingWebView.url);
        JSONObject order = new JSONObject(new String(PostRecordingWebView.body, StandardCharsets.UTF_8));
        assertEquals("js3-device-1", order.getString("uuid"));
        JSONArray pages = order.getJSONArray("page");
        // The posted order lists 31 pages: page 0 carries the title as text1, and page 1 points at
        // the large image of photo 3.
        assertEquals(31, pages.length());
        assertEquals("Dogs", pages.getJSONObject(0).getString("text1"));
        assertTrue(pages.getJSONObject(1).getJSONObject("original").getString("url").endsWith("js3/8/3_l.jpeg"));
        assertEquals(1, pages.getJSONObject(3).getInt("enhance_off"));

        WebView web = top(activity).getView().findViewById(R.id.web);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A tel: link is taken over by the client (true) and handed on as a started activity with
        // the same data.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0120000000"));
        assertEquals("tel:0120000000", shadowOf(activity).getNextStartedActivity().getDataString());
        // member edit: back to the album, which is now flagged as printed
        client.shouldOverrideUrlLoading(web, "com.priravel.browser.kitamura://2");
        idle();
        assertTrue(top(activity) instanceof PhotoBookDetailFragment);
        // Returning from the page with answer 2 marks the album as printed on the server.
        assertEquals(1, serverAlbum(app, id).printFlag);

        click(activity, R.id.btn_order);
        positive();
        web = top(activity).getView().findViewById(R.id.web);
        // Answer 3 from the order page also leads back to the detail screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "com.priravel.browser.kitamura://3");
        idle();
        assertTrue(top(activity) instanceof PhotoBookDetailFragment);
    }

    @Test
    public void aNewAlbumThatFailsToSaveSaysSoAndCanBeLeftUnsaved() {
        dogPhotos(3);
        // The event-detection action, with an album type and a month range, opens the photo
        // selection straight away instead of the tutorial.
        PhotoBookMainActivity activity = start(new Intent("ACTION_EVENT_DETECTION").setClass(app, PhotoBookMainActivity.class)
                .putExtra("EXTRA_PHOTO_BOOK_ALBUM_TYPE", 2).putExtra("EXTRA_START_DATE", 20261101)
                .putExtra("EXTRA_END_DATE", 20261130));
        // Position 1 is the only photo, day 3, under its month header.
        check(activity, 1);
        click(activity, R.id.btn_decision);
        positive();
        positive();

        // Stopping the server makes the save fail, so the create-failed toast is shown and the
        // detail screen stays.
        server.stop();
        click(activity, R.id.btn_save);
        assertEquals(app.getString(R.string.message_failed_to_create_photo_album), ShadowToast.getTextOfLatestToast());
        assertTrue(top(activity) instanceof PhotoBookDetailFragment);

        activity.onBackPressed();
        idle();
        // Leaving without saving returns to the tutorial, since no album was stored.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(top(activity) instanceof PhotoBookTutorialFragment);
    }
}
