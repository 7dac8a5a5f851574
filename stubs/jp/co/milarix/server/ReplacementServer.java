// Stand-in for the app's https servers (account, tags, albums, people, sync logs, uploads, images,
// geo data, licence page): one small HTTP server on the JDK's com.sun.net.httpserver, serving every
// endpoint at /HOST/PATH from an in-memory store that starts from a JSON data file and changes with
// what the app sends. Ids and sync versions it hands out grow; lists answer from fromVer on with the
// Current-SyncVer header. What only a recognition service could compute comes from the data file.
// Start: java ... jp.co.milarix.server.ReplacementServer stubs/server-data.json [port]
package jp.co.milarix.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ReplacementServer {

    /** list endpoints (last path segment) and the store collection each answers from */
    private static final Map<String, String> LISTS = new HashMap<>();
    static {
        LISTS.put("/api/tag/userTagList", "userTags");
        LISTS.put("/api/tag/userLocationList", "userLocations");
        LISTS.put("/api/tag/userTagResultList", "tagResults");
        LISTS.put("/api/tag/userLocationResultList", "locationResults");
        LISTS.put("/api/tag/deleteUserTagList", "deletedTagResults");
        LISTS.put("/api/tag/deleteUserLocationList", "deletedLocationResults");
        LISTS.put("/api/tag/subdivisionLocationList", "subdivisionLocations");
        LISTS.put("/api/tag/subdivisionTagList", "subdivisionTags");
        LISTS.put("/api/album/photoAlbumList", "photoAlbums");
        LISTS.put("/api/tag/userPeopleList", "people");
        LISTS.put("/api/people/faceGroupList", "faceGroupPeople");
        LISTS.put("/api/people/faceFileDataList", "faceFiles");
        LISTS.put("/api/family/faceGroupList", "familyFaceGroups");
        LISTS.put("/api/home/userHomeList", "homes");
        for (String log : new String[] {"deleteLogList", "resultDeleteLogList", "fileDataList",
                "resultLocationDataList", "resultTagDataList", "favoriteDataList"}) {
            LISTS.put("/api/view/" + log, log);
        }
    }
    private static final String[] SCOPES = {"jsbvAccountId", "chargeAccountId", "exServiceId"};

    private final HttpServer http;
    private final JsonObject store;
    private final File baseDir;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private ReplacementServer(File dataFile, int port) throws IOException {
        store = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        baseDir = dataFile.getAbsoluteFile().getParentFile();
        // One server answers for every host: the host is read from the first path segment, and it
        // is served as plain HTTP on the loopback address only. The app therefore reaches it only
        // when its server setting is baseUrl(), not through its https hosts.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on a free loopback port (port 0) or the given one. */
    public static ReplacementServer start(File dataFile, int port) throws IOException {
        return new ReplacementServer(dataFile, port);
    }

    /** The value for the app's server setting: http://127.0.0.1:PORT */
    public String baseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":"
                + http.getAddress().getPort();
    }

    /** "METHOD /HOST/PATH" of every request served so far, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer server = start(new File(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.baseUrl());
    }

    // ---- request handling ----

    private static final class Reply {
        int status = 200;
        byte[] body = new byte[0];
        String type = "application/json; charset=UTF-8";
        final Map<String, List<String>> headers = new HashMap<>();

        Reply header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawPath();
        requests.add(ex.getRequestMethod() + " " + raw);
        Reply r;
        try {
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            int slash = raw.indexOf('/', 1);
            String host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
            String path = slash < 0 ? "/" : raw.substring(slash);
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            synchronized (store) {
                r = dispatch(ex, host, path, q, body);
            }
        } catch (RuntimeException e) {
            r = status(400);
        }
        for (Map.Entry<String, List<String>> h : r.headers.entrySet()) {
            for (String v : h.getValue()) ex.getResponseHeaders().add(h.getKey(), v);
        }
        if (r.body.length > 0) ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(r.body);
        }
    }

    private Reply dispatch(HttpExchange ex, String host, String path, Map<String, String> q,
            byte[] body) throws IOException {
        String hostPath = host + path;
        JsonObject files = obj(store, "files");
        if (files.has(hostPath)) {
            return file(files.get(hostPath).getAsString());
        }
        if (hostPath.equals("www.license.example/license_jp.html")) {
            if (store.has("licenseWithdrawn") && store.get("licenseWithdrawn").getAsBoolean()) {
                return status(404);
            }
            return text("<html><body>license</body></html>", "text/html; charset=UTF-8");
        }
        if (hostPath.equals(strip(str(store, "authUrl")))) {
            return authorize(q);
        }
        if (path.equals("/geoapi/V1/reverseGeoCoder")) {
            return reverseGeocode(q);
        }
        if (path.equals("/api/data/searchUpload")) {
            return searchUpload(ex, q, body);
        }
        if (!"7".equals(ex.getRequestHeaders().getFirst("X-JSBackupViewerAPI"))) {
            return status(400);
        }
        if (LISTS.containsKey(path)) {
            return list(LISTS.get(path), q);
        }
        switch (path) {
            case "/api/account/account": return account(q);
            case "/api/account/accountUpdate": return accountUpdate(q);
            case "/api/account/reanalyzeNecessity": return reanalyzeNecessity(q);
            case "/api/account/reanalyzeUpdate": return reanalyzeUpdate(q);
            case "/api/account/updateNoticeNecessity": return updateNotice(q);
            case "/api/certify/authPrefs": return authPrefs(q);
            case "/api/account/googleCalendarList": return calendarList(q);
            case "/api/account/googleCalendarUpdate": return calendarUpdate(q);
            case "/api/account/GCalAccountDelete": return calendarDelete(q);
            case "/api/home/createUserHome": return createHome(q);
            case "/api/home/deleteUserHome": return deleteHome(q);
            case "/api/home/createPrePlaceHome": return createPrePlaceHome(q);
            case "/api/home/preHome": return preHome(q);
            case "/api/view/favoriteUpdate": return favoriteUpdate(q);
            case "/api/tag/createUserTag": return createUserItem(q, "userTags", "tagName");
            case "/api/tag/createUserLocation": return createUserItem(q, "userLocations", "locationName");
            case "/api/tag/tagAttacheUpdate":
                return attach(q, "userTags", "tagId", "tagName", "userTagId", "tagResults",
                        "deletedTagResults");
            case "/api/tag/locationAttacheUpdate":
                return attach(q, "userLocations", "locationId", "locationName", "userLocationId",
                        "locationResults", "deletedLocationResults");
            case "/api/tag/createSubdivisionLocation":
                return createSubdivision(q, "subdivisionLocations", "admin1", "userLocationId", "userLocations");
            case "/api/tag/createSubdivisionTag":
                return createSubdivision(q, "subdivisionTags", "tagResult", "userTagId", "userTags");
            case "/api/album/createPhotoAlbum": return createAlbum(q);
            case "/api/album/updatePhotoAlbum": return updateAlbum(q);
            case "/api/tag/createUserPeople": return createPeople(q);
            case "/api/people/peopleAttacheUpdate": return peopleAttach(q);
            case "/api/family/faceGroupUpdate": return faceGroupUpdate(q);
            case "/api/data/geoData": return geoData(q);
            default: return status(404);
        }
    }

    // ---- account ----

    private JsonObject accountById(String id) {
        for (JsonElement e : arr(store, "accounts")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject accountByDevice(Map<String, String> q) {
        for (JsonElement e : arr(store, "accounts")) {
            JsonObject a = e.getAsJsonObject();
            if (q.containsKey("jDeviceId") && q.get("jDeviceId").equals(str(a, "jDeviceId"))) return a;
            if (q.containsKey("mDeviceId") && q.get("mDeviceId").equals(str(a, "mDeviceId"))) return a;
        }
        return null;
    }

    private Reply account(Map<String, String> q) {
        JsonObject a = accountByDevice(q);
        if (a == null) return status(401);
        JsonObject view = new JsonObject();
        for (String key : new String[] {"id", "locale", "setGeo", "setReco", "chargeAccountId",
                "exServiceIdList", "gcalServiceId"}) {
            if (a.has(key)) view.add(key, a.get(key));
        }
        return json(view);
    }

    private Reply accountUpdate(Map<String, String> q) {
        JsonObject info = JsonParser.parseString(q.get("accountInfo")).getAsJsonObject();
        JsonObject a = accountById(info.get("id").getAsString());
        if (a == null) return status(401);
        for (String key : new String[] {"locale", "setGeo", "setReco"}) {
            if (info.has(key)) a.add(key, info.get(key));
        }
        return status(200);
    }

    private Reply reanalyzeNecessity(Map<String, String> q) {
        JsonObject a = accountById(q.get("jsbvAccountId"));
        if (a == null) return status(401);
        return status(a.has("reanalyzeNeeded") && a.get("reanalyzeNeeded").getAsBoolean() ? 200 : 204);
    }

    private Reply reanalyzeUpdate(Map<String, String> q) {
        JsonObject a = accountById(q.get("jsbvAccountId"));
        if (a == null) return status(401);
        JsonObject update = new JsonObject();
        for (Map.Entry<String, String> p : q.entrySet()) update.addProperty(p.getKey(), p.getValue());
        arr(a, "reanalyzeUpdates").add(update);
        a.addProperty("reanalyzeNeeded", false);
        return status(200);
    }

    private Reply updateNotice(Map<String, String> q) {
        if (accountById(q.get("jsbvAccountId")) == null) return status(401);
        long shown = Long.parseLong(q.get("versionCode"));
        return status(store.has("updateNoticeVersion")
                && shown < store.get("updateNoticeVersion").getAsLong() ? 200 : 204);
    }

    // ---- calendar link ----

    private Reply authPrefs(Map<String, String> q) {
        JsonObject a = accountByDevice(q);
        if (a == null) return status(401);
        if (a.has("gcalServiceId")) return status(403);
        JsonObject o = new JsonObject();
        o.addProperty("authUrl", str(store, "authUrl") + "?jsbvAccountId=" + a.get("id").getAsString());
        return json(o);
    }

    /**
     * No sign-in or consent page is shown, unlike a Google OAuth link. A GET with a known
     * jsbvAccountId links the account at once with a fresh gcalServiceId. The calendars come as
     * copies of the data file's calendarTemplate, not from any real calendar account.
     */
    private Reply authorize(Map<String, String> q) {
        JsonObject a = accountById(q.get("jsbvAccountId"));
        if (a == null) return status(403);
        long gcal = nextId();
        a.addProperty("gcalServiceId", gcal);
        JsonArray calendars = new JsonArray();
        for (JsonElement e : arr(store, "calendarTemplate")) {
            JsonObject c = e.getAsJsonObject().deepCopy();
            c.addProperty("gcalServiceId", gcal);
            calendars.add(c);
        }
        a.add("calendars", calendars);
        return status(302).header("Location", str(store, "authDoneUrl"))
                .header("Set-Cookie", "session=" + gcal + "; Path=/");
    }

    private JsonObject linkedAccount(Map<String, String> q) {
        JsonObject a = accountById(q.get("jsbvAccountId"));
        if (a == null || !a.has("gcalServiceId")
                || !a.get("gcalServiceId").getAsString().equals(q.get("gcalServiceId"))) {
            return null;
        }
        return a;
    }

    private Reply calendarList(Map<String, String> q) {
        JsonObject a = linkedAccount(q);
        return a == null ? status(403) : json(arr(a, "calendars"));
    }

    private Reply calendarUpdate(Map<String, String> q) {
        JsonObject a = linkedAccount(q);
        if (a == null) return status(403);
        a.add("calendars", JsonParser.parseString(q.get("calendarList")));
        return status(200);
    }

    private Reply calendarDelete(Map<String, String> q) {
        JsonObject a = linkedAccount(q);
        if (a == null) return status(403);
        a.remove("gcalServiceId");
        a.remove("calendars");
        return status(200);
    }

    // ---- homes ----

    private Reply createHome(Map<String, String> q) {
        JsonObject a = accountById(q.get("jsbvAccountId"));
        if (a == null) return status(401);
        JsonObject home = new JsonObject();
        home.addProperty("id", nextId());
        home.addProperty("lat", Double.parseDouble(q.get("lat")));
        home.addProperty("lon", Double.parseDouble(q.get("lon")));
        home.addProperty("jsbvAccountId", a.get("id").getAsLong());
        home.addProperty("vSyncVersion", nextSyncVersion());
        coll("homes").add(home);
        if (a.has("preHome") && a.getAsJsonObject("preHome").get("id").getAsString()
                .equals(q.get("preHomeResultId"))) {
            a.remove("preHome");
        }
        return status(200);
    }

    private Reply deleteHome(Map<String, String> q) {
        JsonArray homes = coll("homes");
        for (int i = 0; i < homes.size(); i++) {
            JsonObject h = homes.get(i).getAsJsonObject();
            if (h.get("id").getAsString().equals(q.get("homeId"))
                    && h.get("jsbvAccountId").getAsString().equals(q.get("jsbvAccountId"))) {
                homes.remove(i);
                return status(200);
            }
        }
        return status(404);
    }

    /** Presumes the home as the mean of the sent positions. */
    private Reply createPrePlaceHome(Map<String, String> q) {
        JsonObject a = accountById(q.get("jsbvAccountId"));
        if (a == null) return status(401);
        JsonArray places = JsonParser.parseString(q.get("prePlaceList")).getAsJsonArray();
        if (places.size() == 0) return status(400);
        double lat = 0, lon = 0;
        for (JsonElement e : places) {
            lat += e.getAsJsonObject().get("lat").getAsDouble();
            lon += e.getAsJsonObject().get("lng").getAsDouble();
        }
        JsonObject pre = new JsonObject();
        pre.addProperty("id", nextId());
        pre.addProperty("lat", lat / places.size());
        pre.addProperty("lon", lon / places.size());
        a.add("preHome", pre);
        return status(200);
    }

    private Reply preHome(Map<String, String> q) {
        JsonObject a = accountById(q.get("jsbvAccountId"));
        if (a == null) return status(401);
        return a.has("preHome") ? json(a.get("preHome")) : status(204);
    }

    // ---- favourites, tags, subdivisions ----

    /** dataType 1 is a manage file (scope exServiceId), 2 a js3 file (scope chargeAccountId). */
    private void scopeOfFile(JsonObject target, int dataType, String fileId) {
        String collection = dataType == 1 ? "manageFiles" : "fileDataList";
        String scope = dataType == 1 ? "exServiceId" : "chargeAccountId";
        for (JsonElement e : arr(obj(store, "collections"), collection)) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("id").getAsString().equals(fileId)) target.add(scope, f.get(scope));
        }
    }

    private Reply favoriteUpdate(Map<String, String> q) {
        int dataType = Integer.parseInt(q.get("dataType"));
        String fileKey = dataType == 1 ? "fileManageId" : "fileJs3Id";
        JsonObject fav = null;
        for (JsonElement e : coll("favoriteDataList")) {
            JsonObject f = e.getAsJsonObject();
            if (f.has(fileKey) && f.get(fileKey).getAsString().equals(q.get("fileId"))) fav = f;
        }
        if (fav == null) {
            fav = new JsonObject();
            fav.addProperty("id", nextId());
            fav.addProperty(fileKey, Long.parseLong(q.get("fileId")));
            scopeOfFile(fav, dataType, q.get("fileId"));
            coll("favoriteDataList").add(fav);
        }
        fav.addProperty("favoriteFlag", "1".equals(q.get("deleteFlag")) ? 0 : 1);
        fav.addProperty("vSyncVersion", nextSyncVersion());
        return text(fav.get("id").getAsString(), "text/plain");
    }

    private Reply createUserItem(Map<String, String> q, String collection, String nameKey) {
        if (accountById(q.get("jsbvAccountId")) == null) return status(401);
        JsonObject same = find(collection, "jsbvAccountId", q.get("jsbvAccountId"), nameKey, q.get(nameKey));
        if (same != null) return status(403);
        JsonObject item = new JsonObject();
        item.addProperty("id", nextId());
        item.addProperty(nameKey, q.get(nameKey));
        item.addProperty("jsbvAccountId", Long.parseLong(q.get("jsbvAccountId")));
        item.addProperty("vSyncVersion", nextSyncVersion());
        coll(collection).add(item);
        return text(item.get("id").getAsString(), "text/plain");
    }

    /** Attaches a user tag/location to a file, or detaches it and logs the deletion. */
    private Reply attach(Map<String, String> q, String items, String idParam, String nameKey,
            String itemKey, String results, String deleted) {
        int dataType = Integer.parseInt(q.get("dataType"));
        String fileKey = dataType == 1 ? "fileManageId" : "fileJs3Id";
        String fileId = q.get("fileId");
        JsonObject item = q.containsKey(idParam) ? find(items, "id", q.get(idParam))
                : find(items, nameKey, q.get(nameKey));
        if (item == null) return status(404);
        if ("1".equals(q.get("deleteFlag"))) {
            JsonArray list = coll(results);
            int removed = 0;
            for (int i = list.size() - 1; i >= 0; i--) {
                JsonObject r = list.get(i).getAsJsonObject();
                if (r.has(fileKey) && r.get(fileKey).getAsString().equals(fileId)
                        && r.get(itemKey).getAsString().equals(item.get("id").getAsString())) {
                    list.remove(i);
                    removed++;
                }
            }
            JsonObject log = new JsonObject();
            log.add(itemKey, item.get("id"));
            log.add(nameKey, item.get(nameKey));
            log.add("jsbvAccountId", item.get("jsbvAccountId"));
            log.add("fileManageId", null);
            log.addProperty(fileKey, Long.parseLong(fileId));
            log.addProperty("vSyncVersion", nextSyncVersion());
            coll(deleted).add(log);
            return text(Integer.toString(removed), "text/plain");
        }
        JsonObject r = new JsonObject();
        r.addProperty("id", nextId());
        r.add(itemKey, item.get("id"));
        r.addProperty(fileKey, Long.parseLong(fileId));
        r.addProperty("subdivisionFlag", 0);
        r.addProperty("vSyncVersion", nextSyncVersion());
        scopeOfFile(r, dataType, fileId);
        coll(results).add(r);
        return text(r.get("id").getAsString(), "text/plain");
    }

    private Reply createSubdivision(Map<String, String> q, String collection, String valueKey,
            String originKey, String origins) {
        String account = q.get("jsbvAccountId");
        if (find(origins, "id", q.get(originKey), "jsbvAccountId", account) == null) return status(403);
        if (find(collection, valueKey, q.get(valueKey), originKey, q.get(originKey)) != null) {
            return status(204);
        }
        JsonObject s = new JsonObject();
        s.addProperty("id", nextId());
        s.addProperty(valueKey, q.get(valueKey));
        s.addProperty(originKey, Long.parseLong(q.get(originKey)));
        s.addProperty("jsbvAccountId", Long.parseLong(account));
        s.addProperty("vSyncVersion", nextSyncVersion());
        coll(collection).add(s);
        return text(s.get("id").getAsString(), "text/plain");
    }

    // ---- photo albums ----

    private Reply createAlbum(Map<String, String> q) {
        if (accountById(q.get("jsbvAccountId")) == null) return status(401);
        JsonObject album = JsonParser.parseString(q.get("photoAlbum")).getAsJsonObject();
        album.addProperty("id", nextId());
        album.addProperty("vSyncVersion", nextSyncVersion());
        album.addProperty("jsbvAccountId", Long.parseLong(q.get("jsbvAccountId")));
        coll("photoAlbums").add(album);
        JsonObject o = new JsonObject();
        o.add("id", album.get("id"));
        o.add("vSyncVersion", album.get("vSyncVersion"));
        return json(o);
    }

    /** 204 unknown album, 403 when the sent version is not the album's current one. */
    private Reply updateAlbum(Map<String, String> q) {
        JsonObject album = find("photoAlbums", "id", q.get("photoAlbumId"), "jsbvAccountId",
                q.get("jsbvAccountId"));
        if (album == null) return status(204);
        if (!album.get("vSyncVersion").getAsString().equals(q.get("vSyncVersion"))) return status(403);
        if (q.containsKey("photoAlbum")) {
            JsonObject sent = JsonParser.parseString(q.get("photoAlbum")).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
                if (!e.getKey().equals("id")) album.add(e.getKey(), e.getValue());
            }
        }
        if (q.containsKey("deleteFlag")) album.addProperty("deleteFlag", Integer.parseInt(q.get("deleteFlag")));
        long version = nextSyncVersion();
        album.addProperty("vSyncVersion", version);
        return status(200).header("This-SyncVer", Long.toString(version));
    }

    // ---- people and family ----

    private Reply createPeople(Map<String, String> q) {
        if (accountById(q.get("jsbvAccountId")) == null) return status(401);
        JsonObject p = find("people", "jsbvAccountId", q.get("jsbvAccountId"), "peopleName", q.get("peopleName"));
        if (p == null) {
            p = new JsonObject();
            p.addProperty("id", nextId());
            p.addProperty("peopleName", q.get("peopleName"));
            p.addProperty("jsbvAccountId", Long.parseLong(q.get("jsbvAccountId")));
            p.addProperty("vSyncVersion", nextSyncVersion());
            coll("people").add(p);
        }
        return text(p.get("id").getAsString(), "text/plain");
    }

    private Reply peopleAttach(Map<String, String> q) {
        JsonObject g = find("faceGroupPeople", "id", q.get("faceGroupPeopleId"));
        if (g == null) return status(404);
        g.addProperty("displayFlag", Integer.parseInt(q.get("displayFlag")));
        if (q.containsKey("peopleId")) g.addProperty("userPeopleId", Long.parseLong(q.get("peopleId")));
        g.addProperty("vSyncVersion", nextSyncVersion());
        return status(200);
    }

    private Reply faceGroupUpdate(Map<String, String> q) {
        JsonObject g = find("familyFaceGroups", "id", q.get("faceGroupId"));
        if (g == null) return status(404);
        g.addProperty("selectFlag", Integer.parseInt(q.get("selectFlag")));
        g.addProperty("vSyncVersion", nextSyncVersion());
        return status(200);
    }

    // ---- uploads, geo ----

    private Reply searchUpload(HttpExchange ex, Map<String, String> q, byte[] body) {
        // Only the X-JSBVUSAPI header, the multipart content type and the text name="content"
        // somewhere in the body are checked. The parts are never parsed, and only the account and
        // the body's byte count are kept in uploads, so nothing sent can be read back.
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (!"1".equals(ex.getRequestHeaders().getFirst("X-JSBVUSAPI")) || type == null
                || !type.startsWith("multipart/form-data")
                || !new String(body, StandardCharsets.ISO_8859_1).contains("name=\"content\"")) {
            return status(400);
        }
        if (accountById(q.get("jsbvAccountId")) == null) return status(401);
        JsonObject upload = new JsonObject();
        upload.addProperty("jsbvAccountId", Long.parseLong(q.get("jsbvAccountId")));
        upload.addProperty("bytes", body.length);
        arr(store, "uploads").add(upload);
        return status(200);
    }

    /** The place names the data file gives for the asked map tile. */
    private Reply geoData(Map<String, String> q) {
        for (JsonElement e : arr(store, "geo")) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("x").getAsString().equals(q.get("x")) && g.get("y").getAsString().equals(q.get("y"))) {
                JsonObject o = new JsonObject();
                for (String key : new String[] {"countryCode", "admin1", "admin2"}) o.add(key, g.get(key));
                return json(o);
            }
        }
        return status(204);
    }

    /** The nearest place of the data file, as the reverse geocoder's XML. */
    private Reply reverseGeocode(Map<String, String> q) {
        // The nearest entry of places is chosen by straight-line distance in degrees, with no
        // earth geometry. The XML reply carries only a country name and a prefecture-level
        // element. With no places at all, it answers an empty YDF element instead of an error.
        double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
        JsonObject best = null;
        double bestD = Double.MAX_VALUE;
        for (JsonElement e : arr(store, "places")) {
            JsonObject p = e.getAsJsonObject();
            double d = Math.hypot(p.get("lat").getAsDouble() - lat, p.get("lon").getAsDouble() - lon);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        if (best == null) return text("<YDF/>", "application/xml; charset=UTF-8");
        return text("<YDF><Feature><Property><Country><Name>" + str(best, "country")
                + "</Name></Country><AddressElement><Name>" + str(best, "prefecture")
                + "</Name><Level>prefecture</Level></AddressElement></Property></Feature></YDF>",
                "application/xml; charset=UTF-8");
    }

    // ---- lists ----

    /** Entries of the request's scope with vSyncVersion from fromVer on. */
    private Reply list(String collection, Map<String, String> q) {
        long fromVer = q.containsKey("fromVer") ? Long.parseLong(q.get("fromVer")) : 0;
        JsonArray out = new JsonArray();
        long current = store.has("syncVersion") ? store.get("syncVersion").getAsLong() : 0;
        for (JsonElement e : coll(collection)) {
            JsonObject o = e.getAsJsonObject();
            boolean match = !o.has("vSyncVersion") || o.get("vSyncVersion").getAsLong() >= fromVer;
            for (String scope : SCOPES) {
                if (q.containsKey(scope) && (!o.has(scope) || !scopeMatches(o.get(scope), q.get(scope)))) {
                    match = false;
                }
            }
            if (match) out.add(o);
        }
        return json(out).header("Current-SyncVer", Long.toString(current));
    }

    private static boolean scopeMatches(JsonElement value, String wanted) {
        if (value.isJsonArray()) {
            for (JsonElement e : value.getAsJsonArray()) if (e.getAsString().equals(wanted)) return true;
            return false;
        }
        return !value.isJsonNull() && value.getAsString().equals(wanted);
    }

    // ---- store helpers ----

    private long nextId() {
        long id = store.has("nextId") ? store.get("nextId").getAsLong() : 1;
        store.addProperty("nextId", id + 1);
        return id;
    }

    private long nextSyncVersion() {
        long v = (store.has("syncVersion") ? store.get("syncVersion").getAsLong() : 0) + 1;
        store.addProperty("syncVersion", v);
        return v;
    }

    private JsonArray coll(String name) {
        return arr(obj(store, "collections"), name);
    }

    /** First entry of the collection whose fields equal the given key/value pairs. */
    private JsonObject find(String collection, String... keyValues) {
        for (JsonElement e : coll(collection)) {
            JsonObject o = e.getAsJsonObject();
            boolean match = true;
            for (int i = 0; i < keyValues.length; i += 2) {
                JsonElement v = o.get(keyValues[i]);
                if (v == null || v.isJsonNull() || !v.getAsString().equals(keyValues[i + 1])) match = false;
            }
            if (match) return o;
        }
        return null;
    }

    private static JsonObject obj(JsonObject parent, String key) {
        if (!parent.has(key)) parent.add(key, new JsonObject());
        return parent.getAsJsonObject(key);
    }

    private static JsonArray arr(JsonObject parent, String key) {
        if (!parent.has(key)) parent.add(key, new JsonArray());
        return parent.getAsJsonArray(key);
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static String strip(String url) {
        return url == null ? null : url.replaceFirst("^https://", "");
    }

    // ---- replies ----

    private static Reply status(int code) {
        Reply r = new Reply();
        r.status = code;
        return r;
    }

    private static Reply json(JsonElement e) {
        return text(new GsonBuilder().serializeNulls().create().toJson(e), "application/json; charset=UTF-8");
    }

    private static Reply text(String s, String type) {
        Reply r = new Reply();
        r.body = s.getBytes(StandardCharsets.UTF_8);
        r.type = type;
        return r;
    }

    private Reply file(String relative) throws IOException {
        Reply r = new Reply();
        r.body = Files.readAllBytes(new File(baseDir, relative).toPath());
        r.type = relative.endsWith(".png") ? "image/png" : "image/jpeg";
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!q.containsKey(k)) q.put(k, v);
        }
        return q;
    }
}
