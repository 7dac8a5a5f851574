/*
 * Stores and syncs subdivision entries of two kinds, locations (type 1) and tags (any other type;
 * 2 here). The save methods write a SubdivisionDto into subdivision_location or subdivision_tag.
 * The create methods post a new entry to the jsbvtask host through postSubdivision. The fetch
 * methods read entries changed since a sync version from the jsbv host through fetchSubdivisions,
 * which passes the same type value to SubdivisionDto.fromJson. That type value is what keeps the
 * URL path, the request parameters and the DTO fields in step.
 */
package jp.co.milarix.jsbv.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.database.JsbvSchemaHelper;
import jp.co.milarix.jsbv.helper.AppUtils;
import jp.co.milarix.jsbv.helper.ServerChecker;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class SubdivisionApi {
    public static long saveSubdivisionTag(Context context, SubdivisionDto subdivision) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("server_id", subdivision.serverId);
        values.put("tag_result", subdivision.tagResult);
        values.put("user_tag_id", subdivision.userTagId);
        values.put("v_sync_version", subdivision.vSyncVersion);
        // replace first removes any row that conflicts on a unique or primary key, then inserts.
        // It returns the new row id, or -1 if the insert fails.
        long localId = db.replace("subdivision_tag", null, values);
        return localId;
    }

    public static long saveSubdivisionLocation(Context context, SubdivisionDto subdivision) {
        SQLiteDatabase db = JsbvSchemaHelper.getInstance(context).getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("server_id", subdivision.serverId);
        values.put("admin1", subdivision.admin1);
        values.put("user_location_id", subdivision.userLocationId);
        values.put("v_sync_version", subdivision.vSyncVersion);
        // The location counterpart of saveSubdivisionTag, with the same replace semantics and
        // return value.
        long localId = db.replace("subdivision_location", null, values);
        return localId;
    }

    /**
     * 再分類タグをオンラインに作成するpublicメソット
     * @param context コンテキスト
     * @param jsbvAccountId アカウントのID
     * @param tagResult 再分類タグ結果文字列
     * @param userTagId オリジナルのタグのID
     * @return 作成結果になるサーバーIDを返します。
     *
     * @throws IOException サーバーアクセス時のIoエラー
     */
    public static long createSubdivisionTag(Context context, long jsbvAccountId, String tagResult, long userTagId) throws IOException {
        // Type 2 selects the tag path, parameters tagResult and userTagId.
        return postSubdivision(context, 2, jsbvAccountId, tagResult, userTagId);
    }

    /**
     * 再分類位置情報をオンラインに作成するpublicメソット
     * @param context コンテキスト
     * @param jsbvAccountId アカウントのID
     * @param admin1 再分類位置情報文字列
     * @param userLocationId オリジナルの位置情報のID
     * @return 作成結果になるサーバーIDを返します。
     *
     * @throws IOException サーバーアクセス時のIoエラー
     */
    public static long createSubdivisionLocation(Context context, long jsbvAccountId, String admin1, long userLocationId) throws IOException {
        // Type 1 selects the location path, parameters admin1 and userLocationId.
        return postSubdivision(context, 1, jsbvAccountId, admin1, userLocationId);
    }

    /**
     * 再分類タグまたは再分類位置をオンラインに作成する内部メソット
     * @param context コンテキスト
     * @param jsbvAccountId アカウントのID
     * @param type 1は再分類位置、それ以外は再分類タグです。
     * @param value 再分類タグ or 再分類位置情報
     * @param originalId オリジナルの分類のID
     * @return 作成結果になるサーバーIDを返します。
     * 204の場合は-1、403の場合は-2を返します。
     *
     * @throws IOException サーバーアクセス時のIoエラー
     *
     */
    private static long postSubdivision(Context context, int type, long jsbvAccountId, String value, long originalId) throws IOException {
        String url = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        url = "https://www.jsbvtask.jsbackup.net/api";
        params.add(new BasicNameValuePair( "jsbvAccountId", Long.toString(jsbvAccountId)));
        // Only 1 means location; every other value, including 2, is handled as a tag. Both paths
        // lie under /tag.
        if (type == 1) {
            url += "/tag/createSubdivisionLocation";
            params.add(new BasicNameValuePair( "admin1", value));
            params.add(new BasicNameValuePair( "userLocationId", Long.toString(originalId)));
        } else {
            url += "/tag/createSubdivisionTag";
            params.add(new BasicNameValuePair( "tagResult", value));
            params.add(new BasicNameValuePair( "userTagId", Long.toString(originalId)));
        }
        HttpPost data = JsbvClient.buildPostRequest(url, params); 
        HttpClient client = new DefaultHttpClient();
        
        // Reachability is checked after the request is built but before it is sent.
        if(!ServerChecker.getInstance().isJsbvTaskReachable(context)) {
            throw new IOException("JsbvServerTask status is revoked.");            
        }
        
        HttpResponse response = client.execute(data);

        try {
        switch (response.getStatusLine().getStatusCode()) {
            case HttpStatus.SC_OK:
                // ここにサーバーIDが帰ってきているはずです。
                BufferedReader br= new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    builder.append(line);
                }
                // The body must be a plain decimal number. Long.valueOf throws
                // NumberFormatException otherwise, and the result is unboxed into the long return
                // value.
                return Long.valueOf(builder.toString());
            case HttpStatus.SC_NO_CONTENT:
                // -1 for 204 and -2 for 403 are returned in place of a server id.
                return -1;
            case HttpStatus.SC_FORBIDDEN:
                // アクセス許可エラー
                return -2;

            default:
                // Every other status, 401 included, raises HttpResponseException with that status.
                // No caches are cleared here, unlike in PhotoAlbumApi.
                throw new HttpResponseException(response.getStatusLine().getStatusCode(), "error");
        }
        } finally {
            // The finally block runs after the return value has been computed. On 200 the body has
            // already been read when consumeContent drains whatever remains, and the connection
            // manager is shut down afterwards.
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
            client.getConnectionManager().shutdown();
        }
    }

    public static final Pair<Long, List<SubdivisionDto>> fetchSubdivisionLocations(Context context, long jsbvAccountId, long fromVer)
            throws IOException, JSONException {
        return fetchSubdivisions(context, 1, jsbvAccountId, fromVer);
    }

    public static final Pair<Long, List<SubdivisionDto>> fetchSubdivisionTags(Context context, long jsbvAccountId, long fromVer)
            throws IOException, JSONException {
        return fetchSubdivisions(context, 2, jsbvAccountId, fromVer);
    }

    /**
     * The list of DTOs is built in full, or the method throws; a non-200 status never yields an
     * empty list.
     */
    private static final Pair<Long, List<SubdivisionDto>> fetchSubdivisions(Context context, int type, long jsbvAccountId, long fromVer)
            throws IOException, JSONException {
        List<SubdivisionDto> subdivisions = new ArrayList<SubdivisionDto>();

        /* 
         * JsbvServerAppへのメタデータ取得
         */
        List<NameValuePair> query = new ArrayList<NameValuePair>();
        query.add(new BasicNameValuePair("jsbvAccountId", Long.toString(jsbvAccountId)));
        query.add(new BasicNameValuePair("fromVer", Long.toString(fromVer)));
        
        String url = "https://www.jsbv.jsbackup.net/api/tag/";
        if (type == 1) {
            url += "subdivisionLocationList";
        } else {
            url += "subdivisionTagList";
        }
        HttpGet data = JsbvClient.buildGetRequest(url, query); 
        HttpClient client = new DefaultHttpClient();

        // Unlike PhotoAlbumApi, the reachability check comes after the request and client are
        // created.
        if(!ServerChecker.getInstance().isJsbvReachable(context)) {
            throw new IOException("JsbvServerApp status is revoked.");            
        }
        
        HttpResponse response = client.execute(data);

        // The connection manager is shut down before the exception is thrown, because no finally
        // block covers this method.
        if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
            client.getConnectionManager().shutdown();
            throw new HttpResponseException(response.getStatusLine().getStatusCode(), "error");
        }

        // The whole body is read into a string before shutdown, because shutdown closes the
        // connection the content stream reads from.
        String body = AppUtils.readStreamAsString(response.getEntity().getContent());
        client.getConnectionManager().shutdown();
        JSONArray array = new JSONArray(body);
        int listCount = array.length();
        for (int i = 0; i < listCount; i++) {
            // getJSONObject throws JSONException for an element that is not an object. fromJson
            // throws it for a missing field, which aborts the whole fetch.
            SubdivisionDto subdivision = SubdivisionDto.fromJson(type, array.getJSONObject(i));
            subdivisions.add(subdivision);
        }

        // The header is read after shutdown; it comes from the response object that was already
        // received. An empty array still gives an empty list with this version.
        long serverVer = Long.valueOf(response.getFirstHeader("Current-SyncVer").getValue());

        return new Pair<Long, List<SubdivisionDto>>(serverVer, subdivisions);
    }
}
