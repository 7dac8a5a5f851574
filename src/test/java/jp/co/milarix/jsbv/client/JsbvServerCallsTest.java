/*
 * Exercises JsbvClient, TagApi, SubdivisionApi, PhotoAlbumApi and the people data source against a
 * ReplacementServer loaded from stubs/server-data.json. The checks cover both what the server
 * answers and what the client writes to its local database and preferences. Each test gets local
 * state reset by GeoTestDb, a newly started server whose base URL is published through
 * ServerUrl.PROPERTY, and the installed backup app. tearDown stops the server and clears the
 * property so no later test reaches a stopped server. Most tests write and then read back, so the
 * order of calls inside a test matters.
 */
package jp.co.milarix.jsbv.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.util.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jp.co.milarix.backup.provider.BackupAppInstaller;
import jp.co.milarix.jsbv.client.dto.PhotoAlbumDto;
import jp.co.milarix.jsbv.client.request.JsonHolder;
import jp.co.milarix.jsbv.client.request.StringPair;
import jp.co.milarix.jsbv.client.response.AlbumListResponse;
import jp.co.milarix.jsbv.client.response.IdPair;
import jp.co.milarix.jsbv.client.response.JsonResponse;
import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.geo.GeoTestDb;
import jp.co.milarix.jsbv.geo.provider.PreferenceAccessor;
import jp.co.milarix.jsbv.photo.PhotoAlbumRepository;
import jp.co.milarix.server.ReplacementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The client's server calls against the replacement server. Account jobs begin behind
 * PackageVerifier with the ids the companion app holds (account 1001 of stubs/server-data.json).
 */
@RunWith(RobolectricTestRunner.class)
public class JsbvServerCallsTest {

    private ReplacementServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        GeoTestDb.reset();
        startServer(new File("stubs/server-data.json"));
        ctx = RuntimeEnvironment.getApplication();
        BackupAppInstaller.install(ctx);
    }

    /**
     * The property must be set before any client call because the client reads the server address
     * from it.
     */
    private void startServer(File data) throws Exception {
        server = ReplacementServer.start(data, 0);
        System.setProperty(ServerUrl.PROPERTY, server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(ServerUrl.PROPERTY);
    }

    /**
     * Looks up the account by the manage device id, with the js3 device id as the pair's value;
     * null sends the manage id alone. Returns the raw JSON body so tests can edit it and upload it
     * again.
     */
    private JSONObject account(String js3DeviceId) throws Exception {
        JsonResponse r = JsbvClient.fetchAccount(ctx, new StringPair.StringPairBuilder()
                .setKey("manage-device-1").setValue(js3DeviceId).build());
        return r.body;
    }

    @Test
    public void accountIsParsedIntoInfoAndPreferences() throws Exception {
        // parseAccount maps the JSON onto ServerAppInfo and also writes preference flags. That is
        // why pickupEnabled is then read from the preference provider.
        ServerAppInfo info = JsbvClient.parseAccount(ctx, account("js3-device-1"));
        assertEquals(1001, info.id);
        assertEquals("ja-JP", info.locale);
        assertTrue(info.geoEnabled && info.recognitionEnabled);
        assertTrue(PreferenceAccessor.getBoolean(ctx.getContentResolver(), "pickupEnabled"));
        // the manage id answers the same account; an unknown device gets 401
        assertEquals(1001, account(null).getLong("id"));
        // An unknown key reports its HTTP status in code rather than throwing.
        assertEquals(401, JsbvClient.fetchAccount(ctx, new StringPair.StringPairBuilder()
                .setKey("other").build()).code);
    }

    @Test
    public void settingsUpdateShowsInTheNextAccount() throws Exception {
        // Edits the fetched account JSON in place and uploads it whole. setGeo 0 then shows as
        // geoEnabled false and, through parseAccount, as positioningEnabled false in preferences.
        JSONObject json = account(null).put("setGeo", 0);
        assertEquals(200, JsbvClient.uploadAccountInfo(ctx, new JsonHolder(json)).id);
        assertFalse(JsbvClient.parseAccount(ctx, account(null)).geoEnabled);
        assertFalse(PreferenceAccessor.getBoolean(ctx.getContentResolver(), "positioningEnabled"));
    }

    @Test
    public void favouriteIsSetAndClearedUnderOneServerId() throws Exception {
        // Setting and then clearing the favourite for file 4001 must leave a single favorite_js3
        // row, which keeps server id 5000 and has flag 0.
        assertTrue(JsbvClient.updateFavorite(ctx, 2, 4001, true));
        assertTrue(JsbvClient.updateFavorite(ctx, 2, 4001, false));
        try (Cursor c = JsbvSchemaHelper.getInstance(ctx).getReadableDatabase().query("favorite_js3",
                null, "file_js3_id=?", new String[] {"4001"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(5000, c.getLong(c.getColumnIndex("server_id")));
            assertEquals(0, c.getInt(c.getColumnIndex("favorite_flag")));
        }
    }

    @Test
    public void reanalyzeIsNeededUntilUpdated() throws Exception {
        // True while no update has been sent for account 1001; updateReanalyze flips the answer.
        assertTrue(JsbvClient.reanalyzeNecessity(ctx, 1001));
        assertTrue(JsbvClient.updateReanalyze(ctx, 1001, null, true, 2));
        assertFalse(JsbvClient.reanalyzeNecessity(ctx, 1001));
    }

    @Test
    public void tagIsCreatedAttachedListedAndDetached() throws Exception {
        long tagId = TagApi.createUserTag(ctx, 1001, "Park");
        // A second tag with the same name is refused with -1 rather than given a new id.
        assertEquals(-1, TagApi.createUserTag(ctx, 1001, "Park"));
        // The first field is passed, plus one, as the last argument of getUserTagResults below,
        // and the attachment made after this listing is still found there.
        Pair<Long, List<UserDefCluster>> tags = TagApi.getUserTags(ctx, 1001, 91);
        assertEquals(1, tags.second.size());
        assertEquals("Park", tags.second.get(0).name);
        assertEquals(tagId, (long) tags.second.get(0).serverId);

        long resultId = TagApi.updateTagAttachment(ctx, 2, 4001, tagId, "Park", false);
        List<TagResult> results = TagApi.getUserTagResults(ctx, null, "2001", tags.first + 1).second;
        assertEquals(resultId, results.get(0).serverId);
        assertEquals(4001, results.get(0).fileJs3Id);

        // Detaching (last argument true) returns -1. The detachment is then reported as a deleted
        // item naming the tag and the file, and the result list becomes empty.
        assertEquals(-1, TagApi.updateTagAttachment(ctx, 2, 4001, tagId, "Park", true));
        List<DeletedItem> deleted = TagApi.getDeletedUserTags(ctx, 1001, 0).second;
        assertEquals(tagId, deleted.get(0).userItemId);
        assertEquals(Long.valueOf(4001), deleted.get(0).fileJs3Id);
        // Queried from 0 so that any remaining result would show.
        assertTrue(TagApi.getUserTagResults(ctx, null, "2001", 0).second.isEmpty());
    }

    @Test
    public void subdivisionIsCreatedOnceAndListed() throws Exception {
        long id = SubdivisionApi.createSubdivisionTag(ctx, 1001, "beach", 1101);
        // A duplicate subdivision tag gives -1, while a location with 9999 as its last argument
        // gives -2, so the two refusals are told apart by code.
        assertEquals(-1, SubdivisionApi.createSubdivisionTag(ctx, 1001, "beach", 1101));
        assertEquals(-2, SubdivisionApi.createSubdivisionLocation(ctx, 1001, "Tokyo", 9999));
        List<SubdivisionDto> list = SubdivisionApi.fetchSubdivisionTags(ctx, 1001, 0).second;
        assertEquals(id, (long) list.get(0).serverId);
        assertEquals("beach", list.get(0).tagResult);
    }

    @Test
    public void photoAlbumIsCreatedListedAndUpdatedByVersion() throws Exception {
        PhotoAlbumDto album = new PhotoAlbumDto();
        album.titleName = "Summer";
        // The returned pair holds the album id first and its version second, as used for the
        // update below.
        IdPair created = PhotoAlbumApi.createPhotoAlbum(ctx, 1001, album);
        AlbumListResponse list = PhotoAlbumApi.fetchPhotoAlbumList(ctx, 1001, 0);
        assertEquals(200, list.getType());
        assertEquals("Summer", list.getAlbums().get(0).titleName);
        assertEquals((long) created.getFirstId(), list.getAlbums().get(0).id);

        album.titleName = "Summer 2";
        long id = created.getFirstId(), ver = created.getSecondId();
        // An update with the current version gives type 0 and moves the version on; repeating it
        // with the same version gives type 1.
        assertEquals(0, PhotoAlbumApi.updatePhotoAlbum(ctx, 1001, id, ver, album, null).getType());
        // the old version is stale now
        assertEquals(1, PhotoAlbumApi.updatePhotoAlbum(ctx, 1001, id, ver, album, null).getType());
        // Listing from ver + 1 returns the album changed after its creation version, here carrying
        // the new title.
        assertEquals("Summer 2", PhotoAlbumApi.fetchPhotoAlbumList(ctx, 1001, ver + 1).getAlbums().get(0).titleName);
    }

    @Test
    public void peopleAndFamilyGroupsFollowTheirUpdates() throws Exception {
        FaceGroupDataSource people = PeopleApiFactory.create();
        // Looking up the same name twice yields the same id, so the lookup never creates a
        // duplicate member.
        long hanako = people.lookupIdByName(1001, "Hanako");
        assertEquals(hanako, people.lookupIdByName(1001, "Hanako"));
        assertEquals("Hanako", people.listMembers(ctx, 1001).get(0).peopleName);

        assertEquals(1301, people.listPeople(ctx, 2001, true).get(0).serverId);
        // Saving a selection links face group 1301 of account 2001 to Hanako's id.
        assertTrue(people.saveSelection(2001, true, 1301, hanako, false));
        // only the changed group comes back, now named
        assertEquals(hanako, people.listPeople(ctx, 2001, true).get(0).userPeopleId);

        // selectFlag starts at 0, and updateSelectFlagOnServer for group 1501 sets it to 1, as the
        // next fetch shows.
        assertEquals(0, (int) FaceGroupRepository.fetchFromServer(ctx, null, 2001L).get(0).selectFlag);
        assertTrue(FaceGroupRepository.updateSelectFlagOnServer(ctx, 2, 1501, true));
        assertEquals(1, (int) FaceGroupRepository.fetchFromServer(ctx, null, 2001L).get(0).selectFlag);
    }

    @Test
    public void faceClustersOfAPhotoComeFromItsOwnSide() {
        android.database.sqlite.SQLiteDatabase db = JsbvSchemaHelper.getInstance(ctx).getWritableDatabase();
        // Names, face groups and recognition results are seeded directly in the local tables.
        db.execSQL("insert into user_people (server_id, people_name) values (1, 'Hanako'), (2, 'Taro')");
        // Taro is on the js3 photo 4001; Hanako is on manage file 4001, another photo
        db.execSQL("insert into face_group_people (server_id, storage_type, file_id, face_number, user_people_id)"
                + " values (20, 2, 4001, 0, 2), (10, 1, 7, 0, 1)");
        // Both results share file id 4001 and face 0 but differ in storage type, so the lookup
        // must filter by the media's side and not by file id alone.
        db.execSQL("insert into reco_face_result (server_id, storage_type, file_id, face_number,"
                + " face_group_people_id, v_sync_version) values (21, 2, 4001, 0, 20, 1), (11, 1, 4001, 0, 10, 1)");
        Media media = new Media();
        media.serverId = 4001;
        media.chargeAccountId = 2001;
        // Only the result on the media's own side is returned, which is Taro's.
        List<Cluster> faces = JsbvClient.listFaceClustersForMedia(ctx, media);
        assertEquals(1, faces.size());
        assertEquals("Taro", faces.get(0).clusterName);
    }

    @Test
    public void searchDataIsUploaded() throws Exception {
        File zip = File.createTempFile("search", ".zip");
        Files.write(zip.toPath(), new byte[] {'P', 'K', 3, 4});
        // The same file is uploaded for account 1001, which the server accepts, and for 9999,
        // which it answers with 401.
        assertEquals(200, new SearchDataUploader(ctx).downloadFace("key", 1001, zip).getStatusCode());
        assertEquals(401, new SearchDataUploader(ctx).downloadFace("key", 9999, zip).getStatusCode());
    }

    @Test
    public void accountCallsFromTheStartAreRefused() {
        // Each of these calls returns null, and the last assertion shows none of them reached the
        // server, so the refusal happens on the client side.
        assertNull(JsbvClient.refreshAccount(ctx));
        assertNull(JsbvClient.fetchUserHomes(ctx));
        assertNull(new PhotoAlbumRepository(ctx).loadPhotoAlbums());
        assertTrue(server.requests().isEmpty());
    }
}
