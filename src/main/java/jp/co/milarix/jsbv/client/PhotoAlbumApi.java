/*
 * Wraps three HTTPS calls for photo albums: listing albums changed since a sync version, creating
 * an album, and updating or deleting one. The list call goes to the jsbv host and the two writes
 * go to the jsbvtask host. Each method first asks ServerChecker whether its host is reachable. It
 * then builds the request with JsbvClient and runs it on a new DefaultHttpClient, shutting that
 * client's connection manager down in a finally block once the status code is known. A 401 in any
 * method clears both the manage and Js3 caches through JsbvClient, and the result it returns
 * carries only the status code.
 */
package jp.co.milarix.jsbv.client;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.milarix.jsbv.client.dto.PhotoAlbumDto;
import jp.co.milarix.jsbv.client.response.AlbumListResponse;
import jp.co.milarix.jsbv.client.response.AlbumUpdateResponse;
import jp.co.milarix.jsbv.client.response.IdPair;
import jp.co.milarix.jsbv.helper.ServerChecker;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * フォトアルバムのAPIを提供します。
 *
 */
public class PhotoAlbumApi {
    /**
     * フォトアルバムの一覧を取得します。
     * @param context
     * @param jsbvAccountId アカウントIDを指定します。
     * @param fromVer フォトアルバムに同期バージョンを指定します。
     * @return ステータスコード、サーバー同期バージョン、フォトアルバムのリストのセットが返ります。
     * @throws IOException 通信エラー発生時にスローされます。
     */
    public static AlbumListResponse fetchPhotoAlbumList(Context context, long jsbvAccountId, long fromVer) throws IOException {
        // Reachability is checked before any request object is built, so a revoked server reaches
        // the caller as an IOException rather than as an HTTP status.
        if (!ServerChecker.getInstance().isJsbvReachable(context)) {
            throw new IOException("JsbvServerApp status is revoked.");
        }

        String url = "https://www.jsbv.jsbackup.net/api/album/photoAlbumList";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("jsbvAccountId", String.valueOf(jsbvAccountId)));
        params.add(new BasicNameValuePair("fromVer", String.valueOf(fromVer)));

        HttpGet data = JsbvClient.buildGetRequest(url, params);
        HttpClient client = new DefaultHttpClient();

        HttpResponse response = client.execute(data);
        int statusCode = response.getStatusLine().getStatusCode();
        try {
        switch (statusCode) {
            case HttpStatus.SC_OK:
                // パースします。
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                // The sync version comes from the Current-SyncVer response header and is parsed
                // with Long.valueOf, so a non-numeric value throws NumberFormatException.
                Long serverVersion = Long.valueOf(response.getFirstHeader("Current-SyncVer").getValue());
                try {
                    StringBuilder builder = new StringBuilder();
                    String line;
                    // readLine drops line breaks and the lines are joined without separators. This
                    // does not change the JSON, because a raw line break can only be whitespace
                    // between tokens.
                    while ((line = br.readLine()) != null) {
                        builder.append(line);
                    }

                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass keeps the generic type List<PhotoAlbumDto>,
                    // so Gson builds album DTOs instead of generic maps.
                    List<PhotoAlbumDto> photoAlbums = gson.fromJson(builder.toString(), new TypeToken<List<PhotoAlbumDto>>(){}.getType());
                    return new AlbumListResponse(statusCode, serverVersion, photoAlbums);

                } finally {
                    // The reader is closed here, in the inner finally, before the outer finally
                    // shuts the connection manager down.
                    br.close();
                }
            // Execution falls out of the switch after the caches are cleared and reaches the
            // null-filled result below.
            case HttpStatus.SC_UNAUTHORIZED:
                JsbvClient.clearManageCache(context);
                JsbvClient.clearJs3Cache(context);
                break;
            default:
                break;
        }

        // This result is reached for 401 and for every status other than 200. Its version and list
        // are null, so callers must check the status code before using them.
        return new AlbumListResponse(statusCode, null, null);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * フォトアルバムを新規作成します。
     * @param context
     * @param jsbvAccountId アカウントIDを指定します。
     * @param album フォトアルバムを指定します。
     * @return ステータスコード、Id、サーバー同期バージョンの組が返ります。
     * @throws IOException 通信エラー発生時にスローされます。
     * @throws JSONException JSON形式が期待と異なる場合にスローされます。
     */
    public static IdPair createPhotoAlbum(Context context, long jsbvAccountId, PhotoAlbumDto album)
            throws IOException, JSONException {
        if (!ServerChecker.getInstance().isJsbvTaskReachable(context)) {
            throw new IOException("JsbvServerTask status is revoked.");
        }

        String url = "https://www.jsbvtask.jsbackup.net/api/album/createPhotoAlbum";

        // serializeNulls makes album fields that are null appear as explicit JSON nulls instead of
        // being omitted from the photoAlbum parameter.
        Gson gson = new GsonBuilder().serializeNulls().create();
        String albumData = gson.toJson(album);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("jsbvAccountId", String.valueOf(jsbvAccountId)));
        params.add(new BasicNameValuePair("photoAlbum", albumData));

        HttpPost data = JsbvClient.buildPostRequest(url, params);
        HttpClient client = new DefaultHttpClient();

        HttpResponse response = client.execute(data);
        int statusCode = response.getStatusLine().getStatusCode();
        try {
        switch (statusCode) {
            case HttpStatus.SC_OK:
                // パースします。
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()));
                try {
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        builder.append(line);
                    }
                    // getLong throws JSONException if id or vSyncVersion is missing or not
                    // numeric. The exception reaches the caller after the reader is closed and the
                    // client is shut down.
                    JSONObject json = new JSONObject(builder.toString());

                    // The values are boxed to Long because IdPair also takes null for both of them
                    // on the non-200 path.
                    Long id = json.getLong("id");
                    Long version = json.getLong("vSyncVersion");

                    return new IdPair(statusCode, id, version);
                } finally {
                    br.close();
                }
            case HttpStatus.SC_UNAUTHORIZED:
                JsbvClient.clearManageCache(context);
                JsbvClient.clearJs3Cache(context);
                break;
            default:
                break;
        }
        return new IdPair(statusCode, null, null);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * フォトアルバムを更新します。
     * @param context
     * @param jsbvAccountId アカウントIDを指定します。
     * @param albumId 更新対象のフォトアルバムのIDを指定します。
     * @param vSyncVersion 更新対象のフォトアルバムの同期バージョンを指定します。
     * @param album フォトアルバムを指定します。
     * @param deleteFlag 削除フラグを指定します。
     * @return ステータスコード、サーバー同期バージョン、実行結果のセットが返ります。
     * @throws IOException 通信エラー発生時にスローされます。
     */
    public static AlbumUpdateResponse updatePhotoAlbum(Context context, long jsbvAccountId, long albumId,
             long vSyncVersion, PhotoAlbumDto album, Integer deleteFlag) throws IOException {
        if (!ServerChecker.getInstance().isJsbvTaskReachable(context)) {
            throw new IOException("JsbvServerTask status is revoked.");
        }

        String url = "https://www.jsbvtask.jsbackup.net/api/album/updatePhotoAlbum";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("jsbvAccountId", String.valueOf(jsbvAccountId)));
        params.add(new BasicNameValuePair("photoAlbumId", String.valueOf(albumId)));
        params.add(new BasicNameValuePair("vSyncVersion", String.valueOf(vSyncVersion)));

        // album and deleteFlag are optional, and each is sent only when non-null. A caller can
        // therefore send the album alone, the delete flag alone, both, or neither, alongside the
        // album id and version.
        if (album != null) {
            Gson gson = new GsonBuilder().serializeNulls().create();
            String albumData = gson.toJson(album);
            params.add(new BasicNameValuePair("photoAlbum", albumData));
        }

        if (deleteFlag != null) {
            params.add(new BasicNameValuePair("deleteFlag", String.valueOf(deleteFlag)));
        }

        HttpPost data = JsbvClient.buildPostRequest(url, params);
        HttpClient client = new DefaultHttpClient();

        HttpResponse response = client.execute(data);
        int statusCode = response.getStatusLine().getStatusCode();
        try {
        switch (statusCode) {
            case HttpStatus.SC_OK:
                // パースします。
                Long version = Long.valueOf(response.getFirstHeader("This-SyncVer").getValue());
                // The third argument is a result code: 0 on 200, 1 on 403, and 2 on 204 and on
                // every other status.
                return new AlbumUpdateResponse(statusCode, version, 0);
            case HttpStatus.SC_NO_CONTENT:
                return new AlbumUpdateResponse(statusCode, null, 2);
            case HttpStatus.SC_FORBIDDEN:
                return new AlbumUpdateResponse(statusCode, null, 1);
            case HttpStatus.SC_UNAUTHORIZED:
                JsbvClient.clearManageCache(context);
                JsbvClient.clearJs3Cache(context);
                break;
            default:
                break;
        }

        // 401 and every unlisted status return result code 2, the same code as 204, so only the
        // status code tells them apart.
        return new AlbumUpdateResponse(statusCode, null, 2);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
